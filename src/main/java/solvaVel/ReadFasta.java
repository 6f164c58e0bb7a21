/*
 * Reads FASTA-style files into maps keyed by header and writes sequences or quality values back
 * out in rows of 60. Both readers skip blank lines and anything before the first ">" line, then
 * join the lines after each header into one string until the next header.
 */
package solvaVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;

public class ReadFasta {
	
	private final static String NEWLINE = System.getProperties().getProperty("line.separator");

	/**
	 * Keys keep the leading ">" and follow file order; a repeated header overwrites the earlier
	 * sequence but keeps its first position.
	 */
	public LinkedHashMap<String, String> readFastaFile(File file, boolean qualityFile, boolean headerSplit) {
		
		LinkedHashMap<String, String> fastaMap = new LinkedHashMap<>();
		
		try {
			
			Scanner inputScanner;
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr, 1000000);
			inputScanner = new Scanner(br);
			
			// An empty file gives an empty line, and so an empty map.
			String line = inputScanner.hasNext() ? inputScanner.nextLine().trim() : "";
			
			while(inputScanner.hasNext()) {
				
				while(line.equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
				if(line.startsWith(">")) {
					
					String fastaHeader = line.replaceAll("\\s+", " ");
					// Only the first word stays, so ">seq1 len=5" becomes ">seq1".
					if(headerSplit && fastaHeader.contains(" ")) fastaHeader = fastaHeader.split(" ")[0];
					StringBuilder fastaSeq = new StringBuilder();
					
					while(inputScanner.hasNext()) {
						
						line = inputScanner.nextLine().trim();
						while(line.equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
						// The header stays in line so the outer loop opens the next record with
						// it.
						if(line.startsWith(">")) break;
						else {
							
							// Quality lines "30  31" and "32" give "30 31 32" after the final
							// trim; sequence lines lose all whitespace, so "AC GT" gives "ACGT".
							if(qualityFile) fastaSeq.append(" " + line.replaceAll("\\s+", " "));
							else fastaSeq.append(line.replaceAll("\\s+", ""));
							
						}
						
					}
					
					fastaMap.put(fastaHeader, fastaSeq.toString().trim());
					
				} else line = inputScanner.nextLine().trim();
				
			}
			
			inputScanner.close();
			
		} catch(IOException ex) {
			// The error is only printed, and the caller gets the map as read so far.
			System.out.println("ERROR: Unable to open" + file.getPath());
		}
		
		return(fastaMap);
		
	}

	/**
	 * Index 0 maps headers to sequences and index 1 maps the same headers to their coverage text,
	 * which is empty when the header has none.
	 */
	public HashMap<String, String>[] readFastaFile_getCoverage(File file, boolean qualityFile, boolean headerSplit) {
		
		HashMap<String, String> fastaMap = new HashMap<>();
		HashMap<String, String> coverageMap = new HashMap<>();
		
		try {
			
			Scanner inputScanner;
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr, 1000000);
			inputScanner = new Scanner(br);
			
			// An empty file gives an empty line, and so an empty map.
			String line = inputScanner.hasNext() ? inputScanner.nextLine().trim() : "";
			
			while(inputScanner.hasNext()) {
				
				while(line.replaceAll("\\s+", "").equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
				if(line.startsWith(">")) {
					
					String fastaHeader = line.replaceAll("\\s+", " ");
					
					String coverage = "";
					// Read from the full header before any split, so ">NODE_1 length:100 coverage:
					// 12.5" gives "12.5".
					if(fastaHeader.contains("coverage:")) coverage = fastaHeader.split("coverage:")[1].trim();
					
					if(headerSplit && fastaHeader.contains(" ")) fastaHeader = fastaHeader.split(" ")[0];
					
					StringBuilder fastaSeq = new StringBuilder();
					
					while(inputScanner.hasNext()) {
						
						line = inputScanner.nextLine().trim();
						while(line.replaceAll("\\s+", "").equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
						if(line.startsWith(">")) break;
						else {
							
							if(qualityFile) fastaSeq.append(" " + line.replaceAll("\\s+", " "));
							else fastaSeq.append(line.replaceAll("\\s+", ""));
							
						}
						
					}
					
					fastaMap.put(fastaHeader, fastaSeq.toString().trim());
					coverageMap.put(fastaHeader, coverage);
					
				} else line = inputScanner.nextLine().trim();
				
			}
			
			inputScanner.close();
			
		} catch(IOException ex) {
			System.out.println("ERROR: Unable to open" + file.getPath());
		}
		
		HashMap<String, String>[] seqData = new HashMap[2];
		
		seqData[0] = fastaMap;
		seqData[1] = coverageMap;
		
		return(seqData);
		
	}
	
	/**
	 * Rows of 60 characters are joined by NEWLINE with none after the last; 130 characters give
	 * 60, 60 and 10, and exactly 120 gives two full rows.
	 */
	public String breakLines(String sequence) {
		
		StringBuilder newSequence = new StringBuilder();
		int start = 0;
		
		while(sequence.length() > (start+60)) {

			newSequence.append(sequence.substring(start, start+60) + NEWLINE);
			start += 60;
			
		}
		
		newSequence.append(sequence.substring(start));
		
		return(newSequence.toString());
		
	}

	public String breakQualityLines(String[] qualities) {
		
		StringBuilder qualityString = new StringBuilder();

		int valueCount = 1;
		
		for(String quality : qualities) {
			
			// valueCount is the position of the next value, so a separator precedes the 61st,
			// 121st and so on.
			if(valueCount > 60) {
				qualityString.append(NEWLINE);
				valueCount = 1;
			}
			qualityString.append(quality + " ");
			
			valueCount++;
			
		}
		
		return(qualityString.toString().trim());
		
	}

	/**
	 * Values must be separated by single spaces, as readFastaFile gives for quality files, since
	 * each extra space becomes an empty value.
	 */
	public String breakQualityLines(String qualities) {
		
		StringBuilder qualityString = new StringBuilder();

		int valueCount = 1;
		
		for(String quality : qualities.split(" ")) {
			
			if(valueCount > 60) {
				qualityString.append(NEWLINE);
				valueCount = 1;
			}
			qualityString.append(quality + " ");
			
			valueCount++;
			
		}
		
		return(qualityString.toString().trim());
		
	}
	
}
