package solvaVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Reads a process stream line by line on its own thread, so the process cannot stall on a full
 * pipe. Each line is written to the outfile if one is given, and printed if printConsoleOutput is
 * set.
 */
public class StreamGobbler extends Thread {
	
	private InputStream is;
	private File outfile;
	private boolean printConsoleOutput;
	
	public StreamGobbler(InputStream is, boolean printConsoleOutput) {
		this(is, null, printConsoleOutput);
	}
	
	public StreamGobbler(InputStream is, File outfile, boolean printConsoleOutput) {
		this.is = is;
		this.outfile = outfile;
		this.printConsoleOutput = printConsoleOutput;
	}
	
	public void run() {
		
		PrintWriter writer = null;
		try {
			
			if(outfile != null)
				writer = new PrintWriter(new FileWriter(outfile));
			
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			// The stream is read to its end, so the whole output is taken even when nothing is
			// kept.
			while((line = br.readLine()) != null) {
				if(writer != null)
					writer.println(line);
				if(printConsoleOutput)
					System.out.println(line);
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// The file is complete once the thread has ended.
			if(writer != null)
				writer.close();
		}
	}
}
