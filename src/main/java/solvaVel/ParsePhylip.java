package solvaVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * Reads a PHYLIP alignment, sequential or interleaved, and turns each individual's sequence into
 * per-contig allele data through Utils.
 */
public class ParsePhylip {
	
	public ParsePhylip(){
		
	}
	
	/**
	 * Method to parse a Phylip format file.
	 * 
	 * @param inFile the Phylip format file
	 * @param partitionFile RaxML format partition file
	 * @param interleaved boolean
	 * @param raxml boolean, if true the data is RAxML like, ie between individual-name and the sequence data there is a regular space instead of it being padded to 10 characters.
	 * @param rgList ArrayList that receives the individual names.
	 * @return HashMap of individual name to its per-contig allele data
	 * @throws IOException
	 */
	public HashMap<String, LinkedHashMap<String,ArrayDeque<String[]>>> parse(File inFile, String partitionFile, boolean interleaved, boolean raxml, ArrayList<String> rgList) throws IOException {
		
		Utils utils = new Utils();
		LinkedHashMap<String,Integer[]> partitionMap = new LinkedHashMap<String,Integer[]>();
		if(partitionFile != null)
			partitionMap = utils.parsePartition(new File(partitionFile));
				
		LinkedHashMap<String,String> phylipMap = new LinkedHashMap<String,String>();
		
		//create a BufferedReader:
		FileReader fr = new FileReader(inFile);
		BufferedReader br = new BufferedReader(fr, 1000000);
		Scanner inputScanner = new Scanner(br);
		
		// Leading blank lines are skipped. The first non-blank line must hold the number of
		// individuals, then the number of characters.
		String line = inputScanner.nextLine().trim();
		while(line.equals("") && inputScanner.hasNext())
			line = inputScanner.nextLine().trim();
		
		// Runs of whitespace are collapsed so the split yields both counts, e.g. "5    1200" gives
		// 5 and 1200.
		String[] firstLine = line.replaceAll("\\s+", " ").split(" ");
		int numberInd = Integer.parseInt(firstLine[0]);
		int numberCharacters = Integer.parseInt(firstLine[1]);
		
		int lineCount = 0;
		HashMap<Integer, StringBuilder> sequentialHashMap = new HashMap<Integer, StringBuilder>();
		
		while(inputScanner.hasNext()) {
			
			line = inputScanner.nextLine();
			while(line.trim().equals("") && inputScanner.hasNext())
				line = inputScanner.nextLine();
			
			if(interleaved == false) {
				
				//the sequence of an individual may continue on the following lines
				StringBuilder indData = new StringBuilder();
				String indName;
				
				if(raxml == false) {
					// Names fill the first 10 columns, and inner spaces become underscores.
					// Whitespace and digits are removed from the sequence part.
					indName = line.substring(0, 10).trim().replaceAll("\\s+", "_");
					indData.append(line.substring(10).replaceAll("\\s+", "").replaceAll("\\d+", ""));
				} else {
					line = line.trim();
					// In RAxML style the name ends at the first space.
					indName = line.substring(0, line.indexOf(" "));
					indData.append(line.substring(line.indexOf(" ")+1).replaceAll("\\s+", "").replaceAll("\\d+", ""));
				}
				
				// A sequential record keeps taking lines until it holds the character count given
				// in the header.
				while(indData.length() < numberCharacters && inputScanner.hasNext()) {
					line = inputScanner.nextLine();
					while(line.trim().equals("") && inputScanner.hasNext())
						line = inputScanner.nextLine();
						
					indData.append(line.replaceAll("\\s+", "").replaceAll("\\d+", ""));
				}
								
				// A repeated name replaces the earlier sequence but keeps its first position in
				// the map.
				phylipMap.put(indName, indData.toString());
				
			} else {
				
				// The first numberInd lines open one row each, keyed 1 to numberInd. Each later
				// block appends to the rows in the same order. With 3 individuals, line 7 is
				// reduced to 4 and maps to row 1, so every block must have exactly numberInd
				// non-blank lines.
				lineCount += 1;
				if(lineCount <= numberInd)
					sequentialHashMap.put(lineCount, new StringBuilder(line));
				else {
					
					if(lineCount > numberInd*2)
						lineCount -= numberInd;
					
					int index = lineCount - numberInd;
					sequentialHashMap.get(index).append(line);
				}
			}
		}
		inputScanner.close();
		
		//parse the collected interleaved lines into the phylipMap
		if(interleaved == true){
			for(int i = 1; i <= numberInd; i++) {
				
				String indName = "";
				String indData = "";
				
				if(raxml == false) {
					indName = sequentialHashMap.get(i).substring(0, 10).trim().replaceAll("\\s+", "_");
					indData = sequentialHashMap.get(i).substring(10).replaceAll("\\s+", "").replaceAll("\\d+", "");
				} else {
					String seq = sequentialHashMap.get(i).toString();
					indName = seq.substring(0, seq.indexOf(" "));
					indData = seq.substring(seq.indexOf(" ")+1).replaceAll("\\s+", "").replaceAll("\\d+", "");
				}
							
				phylipMap.put(indName, indData);
			}
		}
		
		HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>> rgDataMap = new HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>>();
		// rgList gets the names in file order, even though rgDataMap is a HashMap.
		for(String ind:phylipMap.keySet()) {
			
			//data arraylist going into rgDataMap with contigname as identifier is initialized here.
			LinkedHashMap<String,ArrayDeque<String[]>> contigDataList = new LinkedHashMap<String,ArrayDeque<String[]>>();
			
			if(partitionMap.isEmpty() == false) {
				
				String seq = phylipMap.get(ind);
				//get data for each contig
				for(String contig:partitionMap.keySet()) {
					//contigs start-end
					Integer[] startEnd = partitionMap.get(contig);
					try{
						// Partitions are 1-based and inclusive, so 1-100 takes characters 0 to 99.
						// A partition beyond the sequence is reported, and that contig is left out
						// for this individual.
						ArrayDeque<String[]> indDataList = utils.parseSequence(seq.substring(startEnd[0]-1,startEnd[1]));
						contigDataList.put(contig, indDataList);
					} catch (IndexOutOfBoundsException e) {
						System.out.println("ERROR: partition \"" + startEnd[0] + "-" + startEnd[1] +"\" is not within sequence!!! Partition is ignored!");
					}
				}
			} else {
				// Without partitions, the whole sequence becomes one contig named "Locus1".
				ArrayDeque<String[]> indDataList = utils.parseSequence(phylipMap.get(ind));
				contigDataList.put("Locus1",indDataList);
			}
			
			rgDataMap.put(ind, contigDataList);
			rgList.add(ind);
		}	
		return rgDataMap;
	}
}
