/*
 * Reads a NEXUS file line by line. It takes counts, format flags, taxon names and MATRIX rows from
 * DATA, CHARACTERS or TAXA blocks, and CHARSET ranges from SETS or MRBAYES blocks. It then splits
 * each taxon's sequence into loci the same way the FASTA parser does. Lines are also copied into
 * nexusArguments: text up to the MATRIX keyword goes to the first builder and later text to the
 * second. Matrix rows and CHARSET continuation lines are left out of both.
 */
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

public class ParseNexus {
	
	/**
	 * Used both to join collected matrix rows and to split them apart again, so both steps agree.
	 */
	private static final String NEWLINE = System.getProperties().getProperty("line.separator");

	public HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> parse(File inFile, StringBuilder[] nexusArguments, ArrayList<String> rgList) throws IOException {
		Utils utils = new Utils();
		LinkedHashMap<String, Integer[]> partitionMap = new  LinkedHashMap<String, Integer[]>();
		LinkedHashMap<String, String> nexusMap = new  LinkedHashMap<String, String>();
		// Read file
		FileReader fr = new FileReader(inFile);
		BufferedReader br = new BufferedReader(fr, 1000000);
		Scanner inputScanner = new Scanner(br);
		// Iterate through Nexus file
		String line;
		String modLine;
		boolean dataBlock = false;
		boolean partitionBlock = false;
		int ntax = 0;
		int nchar = 0;
		boolean noLabels = false;
		boolean interleaved = false;
		String[] names = null;
		StringBuilder nexusString = nexusArguments[0];
		while (inputScanner.hasNext()) {
			line = inputScanner.nextLine();
			while (line.trim().equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
			// Normalised copy for keyword tests: "Dimensions ntax=3 nchar=10;" becomes "DIMENSIONS
			// NTAX 3 NCHAR 10;".
			modLine = line.trim().replaceAll("=", " ").replaceAll("\\s+", " ").toUpperCase();
			// A TAXA block is read too, as it may hold the NTAX and TAXLABELS of a CHARACTERS block.
			if (modLine.startsWith("BEGIN CHARACTERS") || modLine.startsWith("BEGIN DATA") || modLine.startsWith("BEGIN TAXA")) {
				dataBlock = true;
			} else if (modLine.startsWith("BEGIN SETS") || modLine.startsWith("BEGIN MRBAYES")) {
				partitionBlock = true;
			}
			if (dataBlock) {
				if (modLine.contains("NTAX")) {
					// Takes the first token after the keyword with semicolons removed; "NTAX 3
					// NCHAR 10;" yields "3 NCHAR 10" and so 3.
					String subString = modLine.substring(modLine.indexOf("NTAX")+4).trim().replace(";", "");
					if (subString.contains(" ")) {
						ntax = Integer.parseInt(subString.substring(0, subString.indexOf(" ")));
					} else 
						ntax = Integer.parseInt(subString);
				}
				if (modLine.contains("NCHAR")) {
					// Same extraction for NCHAR; the example line yields 10. Sequence lengths are
					// compared against this value below.
					String subString = modLine.substring(modLine.indexOf("NCHAR")+5).trim().replace(";", "");
					if (subString.contains(" ")) {
						nchar = Integer.parseInt(subString.substring(0, subString.indexOf(" ")));
					} else 
						nchar = Integer.parseInt(subString);
				}
				if (modLine.contains("NOLABELS")) {
					noLabels = true;
					// Cuts the 8-character keyword out of the original line, so the copy passed on
					// in nexusArguments no longer carries it.
					line = line.trim().replaceAll("\\s+", " ");
					// The index is taken from the line itself, as modLine also drops each '='.
					int index = line.toUpperCase().indexOf("NOLABELS");
					String newLine = line.substring(0, index);
					newLine += line.substring(index+8, line.length());
					line = newLine;
				}
				if (modLine.contains("INTERLEAVE") ) {
					// A bare INTERLEAVE, or one followed by any token other than NO, turns
					// interleaving on. "INTERLEAVE NO" leaves it off.
					String subString = modLine.substring(modLine.indexOf("INTERLEAVE")+10).trim().replace(";", "");	
					if (subString.contains(" ")) {
						if (!subString.substring(0, subString.indexOf(" ")).equals("NO")) interleaved = true;
					} else {
						if (!subString.equals("NO")) interleaved = true;
					}
				}
				if (modLine.contains("TAXLABELS")) {
					StringBuilder nameString = new StringBuilder();
					int index = modLine.indexOf("TAXLABELS")+9;
					// The index is found in the upper-cased modLine but applied to a copy of the
					// line normalised the same way, so names keep their case.
					modLine = line.trim().replaceAll("=", " ").replaceAll("\\s+", " ").substring(index).trim();
					while (!modLine.contains(";")) {
						nameString.append(modLine+" ");
						nexusString.append(line+NEWLINE);
						line = inputScanner.nextLine();
						while (line.trim().equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
						modLine = line.trim().replaceAll("=", " ").replaceAll("\\s+", " ");
					}
					nameString.append(modLine.substring(0, modLine.indexOf(";")));
					// Text after the semicolon is kept upper-cased, so a MATRIX or END; on the
					// same line is still seen.
					modLine = modLine.substring(modLine.indexOf(";")+1).toUpperCase();
					// Names are split on single spaces; "A B C" gives three names in order.
					names = nameString.toString().replaceAll("\\s+", " ").split(" ");
				}
				if (modLine.contains("MATRIX")) {
					StringBuilder dataString = new StringBuilder();
					int index = modLine.indexOf("MATRIX")+6;
					nexusString.append(modLine.substring(0, index)+NEWLINE);
					// Everything copied from now on goes to the second builder.
					nexusString = nexusArguments[1];
					modLine = line.trim().replaceAll("=", " ").replaceAll("\\s+", " ").substring(index).trim();
					// Rows are gathered until a semicolon, each with its whitespace collapsed, and
					// joined with NEWLINE.
					while (!modLine.contains(";")) {
						dataString.append(modLine+NEWLINE);
						line = inputScanner.nextLine();
						while (line.trim().equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
						modLine = line.trim().replaceAll("\\s+", " ");
					}
					dataString.append(modLine.substring(0, modLine.indexOf(";")));
					if (noLabels) {
						// Tokens are concatenated, and each time the total reaches nchar it is
						// stored under the next TAXLABELS name or Ind_1, Ind_2 and so on. With
						// nchar 4, the tokens AC GT TT AA give Ind_1 = ACGT and Ind_2 = TTAA.
						String[] dataItems = dataString.toString().trim().replaceAll(NEWLINE, " ").split(" ");
						int indexInd = 0;
						StringBuilder dataInd = new StringBuilder();
						for (String data:dataItems) {
							dataInd.append(data);
							if (dataInd.length() >= nchar) { 
								if (names != null) {
									nexusMap.put(names[indexInd], dataInd.toString());
								} else
									nexusMap.put("Ind_"+(indexInd+1), dataInd.toString());
								indexInd++;
								dataInd = new StringBuilder();
							}
						}
					} else if (interleaved) {
						String[] dataItems = dataString.toString().trim().split(NEWLINE);
						int count = 0;
						ArrayList<String> nameList = new ArrayList<String>();
						ArrayList<StringBuilder> dataList = new ArrayList<StringBuilder>();
						for (String data:dataItems) {
							// The first ntax rows supply each name (text before the first space)
							// and its first chunk. Later rows cycle through the taxa by count -
							// ntax. With ntax 2, rows 3 and 4 go to taxa 0 and 1, count drops back
							// from 4 to 2, and row 5 goes to taxon 0 again.
							if (count < ntax) {
								nameList.add(data.substring(0, data.indexOf(" ")));
								dataList.add(new StringBuilder().append(data.substring(data.indexOf(" "))));
								count++;
							} else {
								if (data.contains(" ")) {
									// A later row that starts with a known name has the name
									// stripped; any other row is appended whole.
									if (nameList.contains(data.substring(0, data.indexOf(" ")))) {
										dataList.get(count-ntax).append(data.substring(data.indexOf(" ")));
									} else
										dataList.get(count-ntax).append(data);
								} else {
									dataList.get(count-ntax).append(data);
								}
								count++;
								if (count >= ntax*2) count = count - ntax;
							}
						}
						for (int i=0; i < nameList.size(); i++) {
							// All whitespace inside each assembled sequence is removed.
							nexusMap.put(nameList.get(i), dataList.get(i).toString().trim().replaceAll("\\s+", ""));	
						}
					} else {
						String[] dataItems = dataString.toString().trim().replaceAll(NEWLINE, " ").split(" ");
						StringBuilder dataInd = new StringBuilder();
						String name = "";
						for (String data:dataItems) {
							// The first token is the name, and the following tokens are appended
							// until nchar is reached. With nchar 6, "t1 ACG TTA t2 GGGCCC" gives
							// t1 = ACGTTA and t2 = GGGCCC.
							if (dataInd.length() == 0 ) { 
								if (name.equals("")) {
									name = data;
								} else
									dataInd.append(data);
							} else {
								dataInd.append(data);
							}	
							if (dataInd.length() >= nchar) { 
								nexusMap.put(name, dataInd.toString());
								dataInd = new StringBuilder();
								name = "";
							}
						}
					}
					// The text after the semicolon is kept so it is copied at the end of the loop
					// and checked for END;.
					line = line.substring(line.indexOf(";")+1);
					modLine = modLine.substring(modLine.indexOf(";")+1).toUpperCase();
					dataBlock = false;
				}
				if (modLine.contains("END;")) dataBlock = false;
			} else if (partitionBlock) {
				if (modLine.contains("CHARSET")) {
					StringBuilder charSetString = new StringBuilder();
					int index = modLine.indexOf("CHARSET")+7;
					modLine = line.trim().replaceAll("=", " ").replaceAll("\\s+", " ").substring(index).trim();
					while (!modLine.contains(";")) {
						charSetString.append(modLine+" ");
						nexusString.append(line+NEWLINE);
						line = inputScanner.nextLine();
						while (line.trim().equals("") && inputScanner.hasNext()) line = inputScanner.nextLine().trim();
						modLine = line.trim().replaceAll("=", " ").replaceAll("\\s+", " ");
					}
					charSetString.append(modLine.substring(0, modLine.indexOf(";")));
					modLine = modLine.substring(modLine.indexOf(";")+1).toUpperCase();
					String charSet = charSetString.toString();
					// "CHARSET gene1 = 1-500;" gives locus gene1 with start 1 and end 500. The
					// range must be a single start-end pair.
					String contigName = charSet.substring(0, charSet.indexOf(" "));
					String range = charSet.substring(charSet.indexOf(" "));
					int start = Integer.parseInt(range.substring(0, range.indexOf("-")).trim());
					int end = Integer.parseInt(range.substring(range.indexOf("-")+1).trim());
					partitionMap.put(contigName, new Integer[]{start, end});
				}
				if (modLine.contains("END;")) partitionBlock = false;
			}
			// Appends the current line, or what remains of it, to whichever builder is active.
			nexusString.append(line+NEWLINE);
		}
		inputScanner.close();
		HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap = new HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>>();
		for (String ind:nexusMap.keySet()) {
			LinkedHashMap<String, ArrayDeque<String[]>> contigDataList = new LinkedHashMap<String, ArrayDeque<String[]>>();
			if (!partitionMap.isEmpty()) {
				String seq = nexusMap.get(ind);
				for (String contig: partitionMap.keySet()) {
					Integer[] startEnd = partitionMap.get(contig);
					try {
						// Same 1-based inclusive slicing as the FASTA parser; a range outside the
						// sequence is skipped for this taxon only.
						ArrayDeque<String[]> indDataList = utils.parseSequence(seq.substring(startEnd[0]-1, startEnd[1]));
						contigDataList.put(contig, indDataList);
					} catch (IndexOutOfBoundsException e) {
						System.out.println("ERROR: partition \""+startEnd[0] +"-"+startEnd[1]+"\" is not within sequence!!! Partition is ignored!");
					}
				}
			} else {
				ArrayDeque<String[]> indDataList = utils.parseSequence(nexusMap.get(ind));
				contigDataList.put("Locus1", indDataList);
			}
			// Names are stored unchanged, and rgList follows the order in which taxa were read.
			rgDataMap.put(ind, contigDataList);
			rgList.add(ind);
		}
		return rgDataMap;
	}
}
