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
 * Reads a VCF into per-individual, per-chromosome lists of haplotype blocks. Each block is a pair
 * of allele strings, one per chromosome copy.
 */
public class ParseVcf {
	
	/**
	 * Method parses allele data from a VCF file.<br><br>
	 * If a line on the VCF line has the keyword 'INDEL' in "INFO", or if the number of characters in REF and ALT differs, than the sites are treated as indel variants, else they are treated as snp variants.<br>
	 * Indels make the sequences uneven; shorter alleles are filled in with gaps on the right to align sequences.<br><br>
	 * It extracts chromosome number from the line - new chromosome number starts a new contig.
	 * @param vcfFile
	 * @param minQual minimum quality that the site is included. Sites with a missing quality ('.' or -1) are always included.
	 * @param rgList list that receives the individual names
	 * @return HashMap of <rgName, rgdata>
	 * @throws IOException
	 */
	public HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>> parseVcfVariantSites(File vcfFile, double minQual, ArrayList<String> rgList) throws IOException {
		
		HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>> rgDataMap = new HashMap<String,LinkedHashMap<String,ArrayDeque<String[]>>>();
		
		FileReader fr = new FileReader(vcfFile);
		BufferedReader br = new BufferedReader(fr, 1000000);
		Scanner vcfScanner = new Scanner(br);
		
		String headerLine = "";
		String[] colNames = null;		
		String chr = "";
		LinkedHashMap<String,ArrayDeque<StringBuilder[]>> data = new LinkedHashMap<String,ArrayDeque<StringBuilder[]>>();
		int skipReference = 0;
		while(vcfScanner.hasNext()) {
			
			String line = vcfScanner.nextLine().trim();		
			// Blank lines and "##" meta lines are skipped.
			while(line.equals("") || (line.startsWith("##") && vcfScanner.hasNext()))
				line = vcfScanner.nextLine().trim();
				
			// The "#CHROM" line is kept without its '#'. It is split into column names only once,
			// at the first data line.
			if(line.startsWith("#")) {
				headerLine = line.substring(1);
				
			} else {
				
				String[] lineItems = line.split("\t");
				
				// These are the lines after an indel that are covered by its REF allele, up to
				// position skipReference on the same chromosome.
				if(skipReference > 0 && lineItems[0].equals(chr) && Integer.parseInt(lineItems[1]) <= skipReference)
					continue;
				
				//if the vcf file doesn't have inds -> header is just the #CHROM etc.
				if(chr.equals("") && (lineItems.length == 1))
					headerLine += "\t" + lineItems[0];
					
				else {
					//when the contig/chromosome changes
					if(lineItems[0].equals(chr) == false) {
						
						//parse existing data from the previous contig/chromosome into the rgDataHashMap
						if(chr.equals("") == false) {
							if(data.isEmpty() == false) {
								
								for(String ind:data.keySet()) {
									
									ArrayDeque<StringBuilder[]> indDataList = data.get(ind);
									ArrayDeque<String[]> newIndDataList = new ArrayDeque<String[]>();
									for(StringBuilder[] dataStrings:indDataList) {
										newIndDataList.add(new String[]{dataStrings[0].toString(), dataStrings[1].toString()});
									}
									
									if(rgDataMap.containsKey(ind))
										rgDataMap.get(ind).put(chr, newIndDataList);
									else {
										// Individuals enter rgList on their first flush, so the
										// list follows the column order.
										rgList.add(ind);
										LinkedHashMap<String,ArrayDeque<String[]>> contigMap = new LinkedHashMap<String,ArrayDeque<String[]>>();
										contigMap.put(chr, newIndDataList);
										rgDataMap.put(ind, contigMap);
									}									
								}
							}
							
						} else
							colNames = headerLine.split("\t");
						
						//data arraylist is initialized here.							
						data = new LinkedHashMap<String,ArrayDeque<StringBuilder[]>>();
						// Columns 0 to 8 are the fixed VCF fields, and samples start at column 9.
						// With no sample columns, a single pseudo-individual "Ind1" is used.
						if(colNames.length >= 10) {
							//add individuals from the VCF and initialize data arraylist			
							for(int i = 9; i < colNames.length; i++) {
								//new ind
								ArrayDeque<StringBuilder[]> indData = new ArrayDeque<StringBuilder[]>();
								// Every contig starts with one empty block, so getLast() always
								// has a target.
								indData.add(new StringBuilder[] {new StringBuilder(),new StringBuilder()});
								data.put(colNames[i], indData);
							}
						} else {//one ind vcf files
							ArrayDeque<StringBuilder[]> indData = new ArrayDeque<StringBuilder[]>();
							indData.add(new StringBuilder[] {new StringBuilder(),new StringBuilder()});
							data.put("Ind1", indData);
						}

						chr = lineItems[0];
					}
					
					skipReference = parseDataLine(data, lineItems, colNames, minQual);
					if(skipReference > 0)
						skipReference += Integer.parseInt(lineItems[1]);
				}
			}
		}
		vcfScanner.close();
				
		//parse existing data into the rgDataHashMap
		if(data.isEmpty() == false) {
			for(String ind:data.keySet()) {
				
				ArrayDeque<StringBuilder[]> indDataList = data.get(ind);
				ArrayDeque<String[]> newIndDataList = new ArrayDeque<String[]>();
				for(StringBuilder[] dataStrings:indDataList) {
					newIndDataList.add(new String[]{dataStrings[0].toString(), dataStrings[1].toString()});
				}
				
				if(rgDataMap.containsKey(ind))
					rgDataMap.get(ind).put(chr, newIndDataList);
				else {
					rgList.add(ind);
					LinkedHashMap<String,ArrayDeque<String[]>> contigMap = new LinkedHashMap<String,ArrayDeque<String[]>>();
					contigMap.put(chr, newIndDataList);
					rgDataMap.put(ind, contigMap);
				}					
			}
			return rgDataMap;
		} else
			return rgDataMap;
	}
	
	/**
	 * A line from a vcf-file is parsed and added to the data ArrayLists.
	 * @param data hashmap which keeps the allele data for each individual
	 * @param lineItems String[], a vcf line data in a string array
	 * @param colNames String[], header line split by tabs.
	 * @param minQual minimum quality of the site to be included as a variant; sites with a missing quality score ('.' or -1) are always included.
	 * @return Integer of the number of following positions to be skipped (reference positions covered by an indel)
	 */
	private Integer parseDataLine(HashMap<String,ArrayDeque<StringBuilder[]>> data, String[] lineItems, String[] colNames, double minQual) {
		
		int skipReference = 0;
		
		String refAllele = lineItems[3].trim();
		String altAlleles = lineItems[4].trim();
		// Index 0 is REF and 1 onward are the ALT alleles, matching the allele numbers in GT.
		String[] altAlleleList = parseAlt(altAlleles);
		
		//checks if variantion site is indel or snp
		boolean indel = false;
		// A site is an indel if INFO contains "INDEL" or any ALT differs in length from REF.
		if(lineItems[7].contains("INDEL") == true) 
			indel = true;
		
		else {
			//check for differnet length in REF and ALT
			for(String altAllele:altAlleleList) {
				if(refAllele.length() != altAllele.trim().length()) {
					indel = true;
					break;
				}
			}
		}	
		
		//no individual columns in the vcf
		boolean noInd = false;	
		if(colNames.length < 10)
			noInd = true;

		//check quality of the site
		if((lineItems[4].equals(".") == false) && (lineItems[5].equals(".") == true || (lineItems[5].equals("-1") == true) || (Double.parseDouble(lineItems[5]) < minQual) == false)) {
			
			//variant site
			ArrayList<String> alleles = new ArrayList<String>();
			int maxAlleleLength = 1;
			StringBuilder missingString = new StringBuilder("?");
			//for indels parse the vcf line as it differs from how snps are
			
			if(indel) {
				
				// The first (anchor) base is dropped. For REF "ACG" and ALT "A" the alleles are
				// "CG" and "", the ALT is padded to "--", and the next 2 positions are skipped.
				alleles.add(lineItems[3].substring(1));//ref allele without the first base -
				maxAlleleLength = alleles.get(0).length(); //ref allele without the first base -
				skipReference = maxAlleleLength;//ref allele is skipped - just one coordinate of an indel has to be included
				for(String alternativeAllele:altAlleleList) {
					alternativeAllele = alternativeAllele.substring(1);//alt allele without the first base
					alleles.add(alternativeAllele);
					if(alternativeAllele.length() > maxAlleleLength)
						maxAlleleLength = alternativeAllele.length();
				}
				
				//fill out alleles with - to get equal lengths (e.g. tri- and quadriallelic sites have different lengths
				for(int i = 0; i < alleles.size(); i++) {
					String allele = alleles.get(i);
					while(allele.length() < maxAlleleLength) {
						allele += "-";
					}
					alleles.set(i, allele);
				}
				
			} else {
				
				maxAlleleLength = lineItems[3].length(); //snp alleles have the length of the ref allele
				alleles.add(lineItems[3]);
				for(String alternativeAllele:altAlleleList) {
					alleles.add(alternativeAllele);
				}
			}
			//create a missingstring of the correct length
			while(missingString.length() < maxAlleleLength) {
				missingString.append("?");
			}
			
			//if there are no individual genotypes -> add alt allele to the Ind1
			if(noInd) {
				// Without samples, Ind1 gets the first ALT on both copies.
				data.get("Ind1").getLast()[0].append(alleles.get(1));
				data.get("Ind1").getLast()[1].append(alleles.get(1));
			
			} else {
				//parse genotype for each individual in the vcf
				// FORMAT is column 8, so it is only read when there are sample columns.
				String[] formatNames = parseGenotypeFormat(lineItems[8]);
				for(int i = 9; i < colNames.length; i++) {
				
					if(lineItems[i].equals(".") == false && lineItems[i].equals("./.") == false  && lineItems[i].equals(".|.") == false) {					
						HashMap<String,String> indItems = parseGenotype(lineItems[i], formatNames);
						String genotype = indItems.get("GT");
						
						if(genotype.equals(".") == false && genotype.equals("./.") == false  && genotype.equals(".|.") == false) {
							
							// The first allele index is read from one character and the second
							// from index 2 on, so "0/1" gives 0 and 1.
							if(genotype.length() >= 2) {
								//double digit genotype e.g. 0/0
								// A missing allele ('.') on one side, e.g. "0/.", gives '?' for that copy.
								String allele1 = genotype.substring(0, 1).equals(".") ? missingString.toString() : alleles.get(Integer.parseInt(genotype.substring(0, 1)));
								String allele2 = genotype.substring(2).equals(".") ? missingString.toString() : alleles.get(Integer.parseInt(genotype.substring(2)));
								
								//unphased genotypes start a new haplotype block
								if(genotype.contains("|") == false) {
									data.get(colNames[i]).add(new StringBuilder[] {new StringBuilder(),new StringBuilder()});
								}
								
								data.get(colNames[i]).getLast()[0].append(allele1);
								data.get(colNames[i]).getLast()[1].append(allele2);
								
							} else {
								//single allele genotype, second copy is missing
								String allele1 = alleles.get(Integer.parseInt(genotype));
								data.get(colNames[i]).getLast()[0].append(allele1);
								data.get(colNames[i]).getLast()[1].append(missingString);
							}
							
						} else {
							data.get(colNames[i]).getLast()[0].append(missingString);
							data.get(colNames[i]).getLast()[1].append(missingString);
						}						
					} else {
						data.get(colNames[i]).getLast()[0].append(missingString);
						data.get(colNames[i]).getLast()[1].append(missingString);
					}					
				}
			}
			
		} else {
			
			// Non-variant SNP-type lines add REF, or '?' times the REF length where the sample is
			// missing. Indel lines that are not variants add nothing and skip no lines.
			if(indel == false) {
				//reference site
				if(noInd == false) {				
					for(int i = 9; i < colNames.length; i++) {
						
						if(lineItems[i].equals(".") == true || lineItems[i].equals("./.") == true  || lineItems[i].equals(".|.") == true) {
							
							//missing data for a site
							StringBuilder missingString = new StringBuilder("?");
							while(missingString.length() < refAllele.length())
								missingString.append("?");
							
							data.get(colNames[i]).getLast()[0].append(missingString);
							data.get(colNames[i]).getLast()[1].append(missingString);
						
						} else {
							//non-missing data
							data.get(colNames[i]).getLast()[0].append(refAllele);
							data.get(colNames[i]).getLast()[1].append(refAllele);
						}
					}
				} else {
					//if there are no individuals REF allele is added to the Ind1
					data.get("Ind1").getLast()[0].append(lineItems[3]);
					data.get("Ind1").getLast()[1].append(lineItems[3]);
				}				
			}
		}
		
		return skipReference;
	}
	
	/**
	 * Alt alleles are parsed into an array
	 * @param alt 
	 * @return String[] containing alternative alleles
	 */
	private static String[] parseAlt(String alt) {
		
		String[] altAlleles;
		if(alt.contains(",") == true)
			altAlleles = alt.split(",");
		else 
			altAlleles = new String[] {alt};
		
		return altAlleles;
	}
	
	/**
	 * Genotype format data from a vcf-line is parsed into an array
	 * @param format 
	 * @return String[] containing genotype format names
	 */
	private static String[] parseGenotypeFormat(String format) {
		
		return format.split(":");
	}
	
	/**
	 * Genotype data from a vcf-line is parsed into a map.
	 * Format fields without a value are left out.
	 * @param genotype 
	 * @param formatNames
	 * @return HashMap with the data 
	 */
	private static HashMap<String,String> parseGenotype(String genotype, String[] formatNames) {
		
		// FORMAT keys beyond the values given in the sample get no entry.
		HashMap<String,String> indMap = new HashMap<String,String>();
		String[] formatItems = genotype.split(":");
		//fill in data for a line for an ind
		for(int j = 0; j < formatNames.length; j++) {
			
			if(j < formatItems.length)
				indMap.put(formatNames[j], formatItems[j]);
		}
		
		return indMap;
	}
}
