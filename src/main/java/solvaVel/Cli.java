/*
 * Reads command-line options, picks a parser from the -iFormat value to turn the input file into a
 * map from individual to loci, then hands that map to SolvaVel and calls its run method once per
 * requested repeat. main scans the arguments twice: first for a help flag, then for options and
 * their values. Dash options not handled directly go into the static arguments map, which later
 * supplies the input path, format and output name. The parsers fill rgList and, for NEXUS, the two
 * nexusArguments builders, and SolvaVel receives both along with the map.
 */
package solvaVel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

public class Cli {
	/**
	 * Holds every dash option not handled directly, keyed by its upper-cased name without the
	 * dash; for example "-i data.vcf" is stored as I -> data.vcf.
	 */
	private final static HashMap<String, String> arguments = new HashMap<String, String>();
	
	// argument option constants
	private final static String INPUT_FILE_KEY = "I";
	/**
	 * Keys are compared after the leading dash is stripped and the rest upper-cased, so -iFormat,
	 * -iformat and -IFORMAT all match this value.
	 */
	private final static String INPUT_FORMAT_KEY = "IFORMAT";
	private final static String INTERLEAVED_KEY = "INTERLEAVED";
	private final static String OUT_FILE_KEY = "O";
	private final static String PARTITION_FILE_KEY = "PART";
	private final static String MIN_QUAL_KEY = "MQUAL";
	private final static String FASTA_KEY = "FASTA";
	private final static String PHYLIP_KEY = "PHYLIP";
	private final static String RAXML_KEY = "RAXML";
	private final static String NEXUS_KEY = "NEXUS";
	private final static String REPEAT_KEY = "N";
	
	public static void main(String[] args) {
		
		// The help scan runs before any parsing, so a help flag anywhere in the list wins. An
		// empty argument array prints the hint and exits with status 0.
		if (args!= null && args.length != 0) {
			for(String argument:args) {
				if(argument.equals("?") || argument.equals("-?") || argument.equals("-h") || argument.equals("-H")) {
					showHint();
					System.exit(0);
				}
			}
		} else {
			showHint();
			System.out.println("No arguments given!");
			System.exit(0);
		}
		boolean nexus = false;
		boolean phylip = false;
		boolean RAxML = false;
		boolean interleaved = false;
		double minQual = 0;
		int repeat = 1;
		String partitionFile = null;
		// Value options consume the following element through ++i. A non-dash element that was not
		// consumed this way is skipped.
		for(int i = 0; i<args.length; i++) {
			String arg = args[i];
			try {
				
				if (arg.startsWith("-")) {
					arg = arg.substring(1).toUpperCase();
					if (FASTA_KEY.equals(arg)) {
						// fasta -> do nothing
					} else if (PHYLIP_KEY.equals(arg)) {
						phylip = true;
					} else if (RAXML_KEY.equals(arg)) {
						RAxML = true;
					} else if (NEXUS_KEY.equals(arg)) {
						nexus = true;
					} else if (INTERLEAVED_KEY.equals(arg)) 
						interleaved = true;
					
					else if (MIN_QUAL_KEY.equals(arg)) {
						// If no element follows, args[++i] throws, and the catch below reports the
						// option.
						minQual = Double.parseDouble(args[++i]);
					} else if (REPEAT_KEY.equals(arg)) {
						repeat = Integer.parseInt(args[++i]);						
					} else if (PARTITION_FILE_KEY.equals(arg)) {
						partitionFile = args[++i];
					
					}  else {
						// fill arguments map with other parameters (to
						// check if all required parameters are there)
						++i;
						// Any other option is taken to carry a value, so "-foo x" stores FOO -> x
						// and echoes it.
						arguments.put(arg, args[i]);
						System.out.println(arg+", "+args[i]);
					}
				}
			} catch (ArrayIndexOutOfBoundsException aioobEx) {
				// i has already moved past the end, so --i steps back to the option itself. For
				// example, args {"-i"} leaves i at 1 and reports '-i'. This exception is thrown
				// outside the later try, so it leaves main.
				throw new IllegalArgumentException("Argument '" + args[--i] + "' needs a parameter");
			}
		}
		System.out.println();
		try {
			// Without -o the input path is used instead. If neither was given, outputName is null,
			// the contains call throws, and the NullPointerException handler below reports a
			// missing parameter.
			String outputName = arguments.get(OUT_FILE_KEY);
			if (outputName == null) {
				outputName = arguments.get(INPUT_FILE_KEY);
			}
			// Cuts from the last dot on, so out.phy becomes out, and runs then write out_1, out_2
			// and so on.
			if (outputName.contains(".")){
				outputName = outputName.substring(0, outputName.lastIndexOf("."));
			}
		
			// List with individual names
			ArrayList<String> rgList = new ArrayList<String>(); 
			// Contains alignment if nexus
			StringBuilder[] nexusArguments = {new StringBuilder(), new StringBuilder()};
			// Read data matrix into a map according to the input format
			if (arguments.containsKey(INPUT_FORMAT_KEY)) {
				String inputFormat = arguments.get(INPUT_FORMAT_KEY);
				// Maps each individual to an insertion-ordered map from locus name to the deque
				// built for that locus.
				HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap;
				if (inputFormat.equalsIgnoreCase("VCF")) {
					ParseVcf parseVcf = new ParseVcf();
					rgDataMap = parseVcf.parseVcfVariantSites(new File(arguments.get(INPUT_FILE_KEY)), minQual, rgList);
				} else if (inputFormat.equalsIgnoreCase("RAxML")) {
					ParsePhylip parsePhylip = new ParsePhylip();
					// RAxML and PHYLIP input share one parser and differ only in the fourth
					// argument, true here and false below.
					rgDataMap = parsePhylip.parse(new File(arguments.get(INPUT_FILE_KEY)),partitionFile,interleaved,true,rgList);
				}  else if (inputFormat.equalsIgnoreCase("PHYLIP")) {
					ParsePhylip parsePhylip = new ParsePhylip();
					rgDataMap = parsePhylip.parse(new File(arguments.get(INPUT_FILE_KEY)),partitionFile,interleaved,false, rgList);
				} else if (inputFormat.equalsIgnoreCase("NEXUS")) {
					ParseNexus parseNexus = new ParseNexus();
					rgDataMap = parseNexus.parse(new File(arguments.get(INPUT_FILE_KEY)), nexusArguments, rgList);
				} else {
					// Any other format value, FASTA included, falls through to the FASTA parser.
					ParseFasta parseFasta = new ParseFasta();
					rgDataMap = parseFasta.parse(new File(arguments.get(INPUT_FILE_KEY)), partitionFile, rgList);
				}
				// Random number generator
				Random generator = new Random();
				SolvaVel randomHap = new SolvaVel(generator, rgDataMap, rgList, RAxML, phylip, nexus, nexusArguments);
				ProgressObserver progressObserver = new ProgressObserver(repeat,5);
					for (int n=1; n<=repeat; n++) {
						
						String outfileName = outputName+"_"+n;
						// Only the first run receives a partition file name,
						// outputName_partition.txt, and only when NEXUS output is off. Later runs
						// pass null.
						if (n == 1 && !nexus) {
							randomHap.run(outfileName, outputName+"_partition.txt");	
						} else {
							randomHap.run(outfileName, null);
						}
					
						progressObserver.progress(n);
					}
			
				
			
			} else {
				showHint();
				System.out.println("Input format not specified (-iFormat)!!!");
			}
		} catch (NullPointerException ex) {
			showHint();
			ex.printStackTrace();
			System.out.println("Parameter is missing!!!");
		}  catch (NumberFormatException ex) {
			showHint();
			ex.printStackTrace();
			System.out.println("Loci length is not a number!!!");
		} catch (IOException ex) {
			System.out.println("ERROR: Input or output file not readable!!!");
		} catch (OutOfMemoryError ex) {
			System.out.println("ERROR: Not enough memory. To increase the allowed memory see manual.");
		}
	}
	
	/**
	 * Prints the usage text to standard output. Callers decide whether to exit afterwards.
	 */
	private static void showHint() {
		StringBuffer hint = new StringBuffer();
		hint.append("\nRRHS by Alex Sample 2013, University of Berne\n\n");
		hint.append("Usage:          RRHS <options...>\n\n");
		hint.append("Options:\n");
		hint.append("-? or -h        For this page.\n");
		hint.append("-i              Input file\n");
		hint.append("-iFormat        Format of input file: VCF, FASTA, PHYLIP, RAxML or NEXUS\n");
		hint.append("-interleaved    If PHYLIP or RAxML is in interleaved format\n");
		hint.append("-o              Output file Name (optional)\n");
		hint.append("-n              Number of random haplotypes\n");
		hint.append("-part           If FASTA, PHYLIP or RAxML input file one can specify an \n");
		hint.append("                additional file with partitions (optional)\n");
		hint.append("-mQual          If VCF input file one can give a minimum SNP \n");
		hint.append("                quality threshold (optional)\n");
		hint.append("-fasta          Output in FASTA format (default)\n");
		hint.append("-phylip         Output in PHYLIP format \n");
		hint.append("-RAxML          Output in RAxML format \n");
		hint.append("-nexus          Output in NEXUS format \n");
		
		hint.append("\n");
		System.out.println(hint.toString());
	}
}
