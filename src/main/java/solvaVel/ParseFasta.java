/*
 * Turns a FASTA file into the map from individual to loci that Cli passes on. Each record's
 * sequence is either cut into the ranges of an optional partition file or kept whole as one locus
 * named Locus1. Each piece is converted by Utils.parseSequence.
 */
package solvaVel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ParseFasta {
	
	public HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> parse(File fastaFile, String partitionFile, ArrayList<String> rgList) throws IOException {
		Utils utils = new Utils();
		LinkedHashMap<String, Integer[]> partitionMap = new LinkedHashMap<String, Integer[]>();
		// Without a partition file the map stays empty, which selects the single-locus branch
		// below.
		if (partitionFile != null)
			partitionMap = utils.parsePartition(new File(partitionFile));
		ReadFasta readFasta = new ReadFasta();
		LinkedHashMap<String,String> fastaMap = readFasta.readFastaFile(fastaFile,false,false);
		HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap = new HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>>();
		 for (String ind:fastaMap.keySet()) {
			 LinkedHashMap<String, ArrayDeque<String[]>> contigDataList = new LinkedHashMap<String, ArrayDeque<String[]>>();
			 if (!partitionMap.isEmpty()) {
				 String seq = fastaMap.get(ind);
				 for (String contig: partitionMap.keySet()) {
					 Integer[] startEnd = partitionMap.get(contig);
					 try {
						 // Ranges are 1-based and inclusive: start 1 and end 100 become
						 // substring(0, 100), which is 100 characters. A range outside the
						 // sequence is skipped for this individual only, with a message.
						 ArrayDeque<String[]> indDataList = utils.parseSequence(seq.substring(startEnd[0]-1, startEnd[1]));
						 contigDataList.put(contig, indDataList);
					 } catch (IndexOutOfBoundsException e) {
						 System.out.println("ERROR: partition \""+startEnd[0] +"-"+startEnd[1]+"\" is not within sequence!!! Partition is ignored!");
					 }
				 }
			 } else {
				 ArrayDeque<String[]> indDataList = utils.parseSequence(fastaMap.get(ind));
				 contigDataList.put("Locus1", indDataList);
			 }
			 // Drops the first character of each record key before using it as the individual's
			 // name.
			 rgDataMap.put(ind.substring(1), contigDataList);
			 rgList.add(ind.substring(1));
		 }
		return rgDataMap;
	}
}
