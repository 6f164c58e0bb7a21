/*
 * Turns per-contig allele pairs into one haplotype sequence per individual and writes them all to
 * a single alignment file. The constructor stores the parsed data, the name order and the format
 * flags; run concatenates each individual's contigs in rgList order, taking contig coordinates
 * from the first individual, and writes NEXUS if nexus is set, else RAxML-style PHYLIP, else
 * strict PHYLIP, else FASTA. Coordinates go to a RAxML partition file when one is named, otherwise
 * into the NEXUS SETS block.
 */
package solvaVel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;

public class SolvaVel {
	
	/**
	 * Chooses which copy of each allele pair is kept, so a seeded Random gives repeatable output.
	 */
	private Random generator;
	private static final String NEWLINE = System.getProperties().getProperty("line.separator");
	private boolean nexus, RAxML, phylip;
	private HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>> rgDataMap;
	private ArrayList<String> rgList;
	/**
	 * When element 0 is non-empty, it is printed before the matrix and element 1 after it,
	 * replacing the default NEXUS header.
	 */
	private StringBuilder[] nexusArguments;
	
	/**
	 * Constructor for class SolvaVel.
	 */
	public SolvaVel(Random generator, HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>> rgDataMap, ArrayList<String> rgList, boolean RAxML, boolean phylip, boolean nexus, StringBuilder[] nexusArguments) {
		this.generator = generator;
		this.rgDataMap = rgDataMap;
		this.rgList = rgList;
		this.RAxML = RAxML;
		this.phylip = phylip;
		this.nexus = nexus;
		this.nexusArguments = nexusArguments;
	}
	
	public void run(String outfileName, String partitionFileName) throws IOException{
		
		boolean first = true;
		HashMap<String,StringBuilder> rgMap = new HashMap<String,StringBuilder>();
		int randomNumber;
		
		int position = 1;
		//creates random haplotypes for each contig
		int totalLength = 0;
		
		PrintWriter outfilePartition = null;
		if(partitionFileName != null) {
			FileWriter fw1 = new FileWriter(new File(partitionFileName));
			BufferedWriter bw1 = new BufferedWriter(fw1);
			outfilePartition = new PrintWriter(bw1);
		}
		
		StringBuilder contigString = new StringBuilder();
		StringBuilder charSetString = new StringBuilder();
		
		Set<String> contigList = null;
		for(String rg:rgList) {
			rgMap.put(rg, new StringBuilder());

            // based on the first ind name, get a list of contigs
            if(first)
                contigList = rgDataMap.get(rg).keySet();

            for(String contig:contigList) {
                ArrayDeque<String[]> dataList = rgDataMap.get(rg).get(contig);
                StringBuilder dataString = new StringBuilder();

                // Randomly select a nucleotide from the pair.
                for (String[] data : dataList) {
                    // One choice per block: the whole string of copy 0 or copy 1 is taken, so
                    // alleles phased together within a block stay together.
                    randomNumber = generator.nextInt(2);
                    dataString.append(data[randomNumber]);
                }

                rgMap.get(rg).append(dataString);
                //for the first individual the contigs are added to the charset list or partition file
                if(first) {
                    // Positions are 1-based and inclusive: a first contig of length 5 spans 1-5
                    // and the next starts at 6. Only the first individual's lengths are summed
                    // into totalLength, which is then used as the character count for every
                    // individual.
                    int length = dataString.length();
                    int end = position + length - 1;
                    String contigName = contig.replace(" ", "_");
                    // Without a partition file, CHARSET lines are built for the NEXUS SETS block.
                    // Otherwise RAxML partition lines are written. Both use the name with spaces
                    // replaced by '_'.
                    if (partitionFileName == null) {
                        charSetString.append("CHARSET " + contigName + " = " + position + " - " + end + ";" + NEWLINE);
                        contigString.append(contig + " " + NEWLINE);
                    } else {
                        outfilePartition.println("DNA, " + contigName + " = " + position + "-" + end);
                    }
                    position += length;
                    totalLength += length;
                }
            }
			first = false;
			
			// After the first individual every partition line has been written, so the file can be
			// closed; later iterations write nothing to it and closing a PrintWriter again has no
			// effect.
			if(partitionFileName != null) {
				outfilePartition.close();
			}
		}
		
		ReadFasta readFasta = new ReadFasta();
		if(nexus == false) {
			if(RAxML == true) {
				FileWriter fw2 = new FileWriter(new File(outfileName + ".txt"));
				BufferedWriter bw2 = new BufferedWriter(fw2);
				PrintWriter outfile = new PrintWriter(bw2);
				// Relaxed PHYLIP: header with taxon and character counts, then each name followed
				// by a single space and its sequence.
				outfile.println("   " + rgList.size() + "   " + totalLength);
				for(String rg:rgList)			
					outfile.println(rg + " " + rgMap.get(rg).toString());
				
				outfile.close();
				
			} else if(phylip == true) {
				
				FileWriter fw2 = new FileWriter(new File(outfileName + ".txt"));
				BufferedWriter bw2 = new BufferedWriter(fw2);
				PrintWriter outfile = new PrintWriter(bw2);
				outfile.println("   " + rgList.size() + "   " + totalLength);
				for(String rg:rgList) {
					// Strict PHYLIP: names are padded or cut to exactly 10 characters, e.g. "ind1"
					// gets six trailing spaces.
					String name = rg;
					while(name.length() < 10)			
						name += " ";
					if(name.length() > 10)
						name = name.substring(0, 10);
					outfile.println(name + rgMap.get(rg).toString());
				}
				
				outfile.close();
				
			} else {
				FileWriter fw2 = new FileWriter(new File(outfileName + ".fa"));
				BufferedWriter bw2 = new BufferedWriter(fw2);
				PrintWriter outfile = new PrintWriter(bw2);
				// FASTA: each name as a '>' header line with its sequence below.
				for(String rg:rgList) {			
					outfile.println(">" + rg);
					outfile.println(readFasta.breakLines(rgMap.get(rg).toString()));
				}
				outfile.close();
			}
		} else {
			FileWriter fw2 = new FileWriter(new File(outfileName + ".nex"));
			BufferedWriter bw2 = new BufferedWriter(fw2);
			PrintWriter outfile = new PrintWriter(bw2);
			
			//print out original arguments around the matrix.
			if(nexusArguments[0].length() > 0) {
				
				outfile.println(nexusArguments[0].toString());
				for(String rg:rgList)			
					outfile.println(breakLines("    " + rg + " " + rgMap.get(rg).toString()));
				
				outfile.println(";");
				outfile.println(nexusArguments[1].toString());
			
			} else {
				
				outfile.println("#NEXUS");
				outfile.println("BEGIN DATA;");			
				outfile.println("DIMENSIONS NTAX=" + rgList.size() + " NCHAR=" + totalLength + ";");			
				// '?' and '-' match the missing and gap symbols written into the allele data.
				outfile.println("FORMAT DATATYPE=DNA MISSING=? GAP=-;");
				outfile.println("MATRIX");
				
				for(String rg:rgList)			
					outfile.println(breakLines("    " + rg + " " + rgMap.get(rg).toString()));
				
				outfile.println(";");
				outfile.println("END;");
				
				outfile.println("");
				
				outfile.println("BEGIN SETS;");			
				// charSetString is empty when a partition file was written, leaving an empty SETS
				// block.
				outfile.println(charSetString.toString().trim());		
				outfile.println("END;");
			}

			outfile.close();
		}
	}
		
	/**
	 * Adds linebreaks to long sequences.
	 * @param sequence 
	 * @return a linebroken sequence string
	 */
	public String breakLines(String sequence) {
		
		// Cuts the string into 1000-character lines: 2,500 characters give lines of 1000, 1000 and
		// 500, while exactly 1000 stays one line because the loop needs strictly more.
		StringBuilder newSequence = new StringBuilder();
		int start = 0;
		
		while(sequence.length() > (start + 1000)){
			newSequence.append(sequence.substring(start, (start + 1000)) + NEWLINE);
			start += 1000;
		}
		
		newSequence.append(sequence.substring(start));
		return newSequence.toString();
	}
}
