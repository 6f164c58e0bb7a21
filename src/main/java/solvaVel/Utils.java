package solvaVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Scanner;

public class Utils {

	/**
	 * Parses lines like "DNA, gene1 = 1-500" into gene1 -> {1, 500}, in file order. Blank lines
	 * are skipped. A repeated name replaces the earlier range.
	 */
	public LinkedHashMap<String, Integer[]> parsePartition(File partFile) throws IOException {
		
		LinkedHashMap<String, Integer[]> partitionMap = new LinkedHashMap<>();

		//Scanner that reads every line of input
		Scanner inScan;
		FileReader fr = new FileReader(partFile);
		BufferedReader br = new BufferedReader(fr , 1000000); 
		inScan = new Scanner(br);
		
	   	while(inScan.hasNext())
		{
	   		String line = inScan.nextLine().trim();
	   		if(!line.equals("")) {
	   			
	   			String lociName = "";
				try {
					
	   			// The name is the text between the first comma and the last "=", or everything
	   			// before the last "=".
	   			if(line.contains(",")) lociName = line.substring(line.indexOf(",")+1, line.lastIndexOf("=")).trim();
	   			else lociName = line.substring(0, line.lastIndexOf("=")).trim();
				
					// Bounds are split at the last "-".
					partitionMap.put(lociName, 
							new Integer[]{Integer.parseInt(line.substring(line.lastIndexOf("=")+1, line.lastIndexOf("-")).trim()),
										  Integer.parseInt(line.substring(line.lastIndexOf("-")+1).trim())});

				} catch(NumberFormatException e) { 
					
					// On a non-integer bound only this line is dropped; parsing goes on.
					System.out.println("ERROR in partition file: \"" + line.substring(line.lastIndexOf("=")+1, line.lastIndexOf("-")).trim() + 
							"\" or \"" + line.substring(line.lastIndexOf("-")+1).trim() + "\" is not a integer!!! Partition is ignored!"); 
					
				} catch(IndexOutOfBoundsException e) {
					
					// A line without "=", or without a "-" range after it, is dropped as well.
					System.out.println("ERROR in partition file: \"" + line + "\" is not a partition!!! Partition is ignored!");
					
				}
				
	   		}
			
		}
	   	
	   	inScan.close();
	   	
	   	return(partitionMap);
		
	}

	/**
	 * Splits a diploid sequence into stretches. Each ambiguity code starts a new stretch whose
	 * first base differs between the two copies, e.g. "ACYGT" gives ["AC","AC"] and ["CGT","TGT"].
	 * The stretch before a code is stored even when empty, so "RA" gives ["",""] and ["AA","GA"].
	 * Input is upper-cased first. Empty input gives an empty deque.
	 */
	public ArrayDeque<String[]> parseSequence(String string) {

		//Each entry holds the two allele strings of one stretch between ambiguities
		ArrayDeque<String[]> indDataList = new ArrayDeque<>();

		//The alleles of both chromosome copies, ambiguities will be resolved later
		StringBuilder string1 = new StringBuilder();
		StringBuilder string2 = new StringBuilder();

		//Split the sequence in characters and go through each of them
		for(char base : string.toUpperCase().toCharArray()) {

			//Unambiguous nucleotides, N and indels
			if(base == 'A' || base == 'G' || base == 'C' || base == 'T' || base == '-' || base == 'N') {

				//Both copies get the same base
				string1.append(base);
				string2.append(base);

			}
			else if(base == 'Y') { //Y is C or T
				
				//The current stretch is stored and new stretches start with the two alleles
				indDataList.add(new String[]{string1.toString(), string2.toString()});

				// Which allele goes to which copy is fixed for each code.
				string1 = new StringBuilder().append("C"); 
				string2 = new StringBuilder().append("T");

			}
			else if(base == 'R') { //R is A or G
				
				//The current stretch is stored and new stretches start with the two alleles
				indDataList.add(new String[]{string1.toString(), string2.toString()});

				string1 = new StringBuilder().append("A"); 
				string2 = new StringBuilder().append("G");

			}
			else if(base == 'W') { //W is A or T
				
				//The current stretch is stored and new stretches start with the two alleles
				indDataList.add(new String[]{string1.toString(), string2.toString()});

				string1 = new StringBuilder().append("A"); 
				string2 = new StringBuilder().append("T");

			}
			else if(base == 'S') { //S is G or C
				
				//The current stretch is stored and new stretches start with the two alleles
				indDataList.add(new String[]{string1.toString(), string2.toString()});

				string1 = new StringBuilder().append("G"); 
				string2 = new StringBuilder().append("C");

			}
			else if(base == 'K') { //K is T or G
				
				//The current stretch is stored and new stretches start with the two alleles
				indDataList.add(new String[]{string1.toString(), string2.toString()});

				string1 = new StringBuilder().append("T"); 
				string2 = new StringBuilder().append("G");

			}
			else if(base == 'M') { //M is C or A
				
				//The current stretch is stored and new stretches start with the two alleles
				indDataList.add(new String[]{string1.toString(), string2.toString()});

				string1 = new StringBuilder().append("C"); 
				string2 = new StringBuilder().append("A");

			}
			else {
				//Other ambiguous chars are not implemented
				string1.append("?"); 
				string2.append("?");

			}
		}

		//Add the last stretch
		if(string1.length() > 0) {
			indDataList.add(new String[]{string1.toString(), string2.toString()});
			
		}

		return(indDataList);

	}

}
