/*
 * Starts an external command, hands its error and output streams to two StreamGobbler threads,
 * then waits for the process and for the output thread before returning. The three run overloads
 * differ in how the command is given and whether an output file is passed. IOException and
 * InterruptedException are printed as stack traces, not thrown.
 */
package solvaVel;

import java.io.File;
import java.io.IOException;

public class RunCmd
{
	public void run(String commando, boolean printConsoleOutput)
	{
        try
        {
	        Runtime rt = Runtime.getRuntime();
	        // Runtime.exec with one string splits the command on whitespace into program and
	        // arguments.
	        Process proc = rt.exec(commando);	
			StreamGobbler error = new StreamGobbler(proc.getErrorStream(), printConsoleOutput);
            StreamGobbler output = new StreamGobbler(proc.getInputStream(), null, printConsoleOutput);
            error.start();
            output.start();
            
            // The process exiting does not mean its output thread is done, so the loop below also
            // waits for that thread.
            proc.waitFor();
            
            boolean terminated = false;
            // Polls every 20 ms; an interrupt during the sleep is ignored and polling goes on, and
            // only the output thread is waited for, not the error thread.
            while(!terminated) {
            	terminated = output.getState().equals(Thread.State.TERMINATED);
                try {
					Thread.sleep(20);
				} catch (InterruptedException e) { }
            }
            
        } catch(InterruptedException ex) {
	        ex.printStackTrace();
        } catch (IOException ex)
        {
	       ex.printStackTrace();
        }
	}
	
	public void run(String commando, File outfile, boolean printConsoleOutput)
	{
		try
        {
			//Generate system process
			ProcessBuilder pb = new ProcessBuilder(commando);
			// With a single string, ProcessBuilder takes the whole text as the program name and
			// splits nothing into arguments.
			Process proc = pb.start();    
			
			//Define gobblers which redirect output to files if necessary
			StreamGobbler error = new StreamGobbler(proc.getErrorStream(), printConsoleOutput);
	        StreamGobbler output = new StreamGobbler(proc.getInputStream(), outfile, printConsoleOutput);
	        
            //Run
			error.start();
	        output.start();
	        
            proc.waitFor();
            
            //Wait until output gobbler is terminated
            boolean terminated = false;
            while(!terminated) {
            	terminated = output.getState().equals(Thread.State.TERMINATED);
                try {
					Thread.sleep(20);
				} catch (InterruptedException e) { }
            }
            
        } catch(InterruptedException ex) {
	        ex.printStackTrace();
        } catch (IOException ex)
        {
	       ex.printStackTrace();
        }
	}
	
	public void run(String[] commando, File outfile, boolean printConsoleOutput)
	{
		try
        {
			//Generate system process
			ProcessBuilder pb = new ProcessBuilder(commando);
			// Element 0 is the program and the rest are passed as separate arguments, so arguments
			// with spaces need no quoting.
			Process proc = pb.start();    
			
			//Define gobblers which redirect output to files if necessary
			StreamGobbler error = new StreamGobbler(proc.getErrorStream(), printConsoleOutput);
	        StreamGobbler output = new StreamGobbler(proc.getInputStream(), outfile, printConsoleOutput);
	        
            //Run
			error.start();
	        output.start();
	        
            proc.waitFor();
            
            //Wait until output gobbler is terminated
            boolean terminated = false;
            while(!terminated) {
            	terminated = output.getState().equals(Thread.State.TERMINATED);
                try {
					Thread.sleep(20);
				} catch (InterruptedException e) { }
            }
            
        } catch(InterruptedException ex) {
	        // An interrupt while waiting for the process skips the output wait and returns at
	        // once.
	        ex.printStackTrace();
        } catch (IOException ex)
        {
	       ex.printStackTrace();
        }
	}
}
