/*
 * Each test writes its input files into a fresh temporary folder and runs the command line, either
 * in this JVM through cli() or in a child JVM through childCli(). It then reads the written files
 * back with read(). out() builds the full paths passed as arguments, so every output lands in the
 * folder the helpers read from. printed() swaps System.out for one call, which lets a test check
 * the progress and error lines without starting a process.
 */
package solvaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each job, run as the program joins it: Cli -> parser -> SolvaVel -> output files.
 * Replicates are random, so the output is matched against both copies of each block. Cli keeps
 * its options in a static map, so every call in this JVM gives -i, -iFormat and -o.
 */
public class JobsTest {
	
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files of the same
	 * name in different tests never meet.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}
	
	private String read(String name) throws IOException {
		// Windows line ends are folded to \n, so the expected strings and regular expressions
		// below, which use only \n, still match.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath())).replace("\r\n", "\n");
	}
	
	private String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}
	
	/** Runs the call in this JVM and returns what it printed. */
	private String printed(Runnable call) {
		// The old stream is put back in finally, so a call that throws, as in errorMessages, does
		// not leave later output going into this buffer.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			call.run();
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}
	
	private String cli(String... args) {
		return printed(() -> Cli.main(args));
	}
	
	/** Runs Cli in a child JVM through RunCmd, for System.exit and a fresh option map. */
	private String childCli(String... args) throws IOException {
		// Four slots come before the arguments: the java launcher of the running JVM, -cp, this
		// JVM's class path and the main class. Two arguments therefore give an array of six.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "solvaVel.Cli";
		System.arraycopy(args, 0, command, 4, args.length);
		// The console flag is false, so the child's output goes only to child.log, which is read
		// as soon as run returns.
		new RunCmd().run(command, new File(tmp.getRoot(), "child.log"), false);
		return read("child.log");
	}
	
	@Test
	public void usagePage() throws IOException {
		// With no arguments the usage page comes with the no-arguments notice. With -H after other
		// options the page is printed without that notice, and '?' alone also prints it.
		String page = childCli();
		assertTrue(page.contains("Usage:          RRHS <options...>"));
		assertTrue(page.contains("No arguments given!"));
		page = childCli("-i", "x.fa", "-H");
		assertTrue(page.contains("-iFormat        Format of input file"));
		assertFalse(page.contains("No arguments given!"));
		assertTrue(childCli("?").contains("Usage:"));
	}
	
	@Test
	public void fastaInputWithPartitions() throws IOException {
		// Y at site 3 and R and W at the two ends are ambiguity codes, so those sites may show
		// either base of their pair, hence the character classes. The blank line between records
		// is dropped.
		write("in.fa", ">ind1\nACYGTACGTA\n\n>ind2\nRCGTACGTAW\n");
		write("parts.txt", "DNA, gene 1 = 1-4\nDNA, g2 = 5-10\n");
		// -iFormat gets an unknown value here, yet the output shows the file read as FASTA.
		cli("-i", out("in.fa"), "-iFormat", "anything", "-o", out("out"), "-part", out("parts.txt"));
		assertTrue(read("out_1.fa").matches(">ind1\nAC[CT]GTACGTA\n>ind2\n[AG]CGTACGTA[AT]\n"));
		// The space in 'gene 1' becomes an underscore in the written partition file.
		assertEquals("DNA, gene_1 = 1-4\nDNA, g2 = 5-10\n", read("out_partition.txt"));
		
		// Without -part the whole alignment is one partition, Locus1, running from 1 to its length
		// of 10.
		cli("-i", out("in.fa"), "-iFormat", "FASTA", "-o", out("whole"));
		assertEquals("DNA, Locus1 = 1-10\n", read("whole_partition.txt"));
	}
	
	@Test
	public void phylipInput() throws IOException {
		// The first sequence runs over two lines. The name field is ten characters wide, so 'ind
		// 1' keeps its inner space and is written as ind_1.
		write("s.phy", "2 10\nind 1     ACYGT\nACGTA\nind2      RCGTACGTAW\n");
		cli("-i", out("s.phy"), "-iFormat", "PHYLIP", "-o", out("s"));
		assertTrue(read("s_1.fa").matches(">ind_1\nAC[CT]GTACGTA\n>ind2\n[AG]CGTACGTA[AT]\n"));
		
		// Interleaved input with a leading space in the header; later blocks carry only sequence.
		// The partition keeps sites 1-4, so each output row has four bases.
		write("i.phy", " 2 10\nind1      ACYGT\nind2      RCGTA\n\nACGTA\nCGTAW\n");
		write("parts.txt", "DNA, g1 = 1-4\n");
		cli("-i", out("i.phy"), "-iFormat", "PHYLIP", "-interleaved", "-o", out("i"), "-part", out("parts.txt"));
		assertTrue(read("i_1.fa").matches(">ind1\nAC[CT]G\n>ind2\n[AG]CGT\n"));
		assertEquals("DNA, g1 = 1-4\n", read("i_partition.txt"));
	}
	
	@Test
	public void raxmlInput() throws IOException {
		// The name ends at the first space, so a name longer than ten characters is read whole,
		// and spaces inside the sequence are dropped.
		write("s.txt", "2 10\nindividual1 ACYGT ACGTA\nind2 RCGTACGTAW\n");
		cli("-i", out("s.txt"), "-iFormat", "RAxML", "-o", out("s"));
		assertTrue(read("s_1.fa").matches(">individual1\nAC[CT]GTACGTA\n>ind2\n[AG]CGTACGTA[AT]\n"));
		
		write("i.txt", "2 10\nind1 ACYGT\nind2 RCGTA\n\nACGTA\nCGTAW\n");
		cli("-i", out("i.txt"), "-iFormat", "raxml", "-interleaved", "-o", out("i"));
		assertTrue(read("i_1.fa").matches(">ind1\nAC[CT]GTACGTA\n>ind2\n[AG]CGTACGTA[AT]\n"));
	}
	
	@Test
	public void nexusInputEchoedAroundNewMatrix() throws IOException {
		write("in.nex", "#NEXUS\nBEGIN DATA;\nDIMENSIONS NTAX=2 NCHAR=10;\nFORMAT DATATYPE=DNA;\nMATRIX\n"
				+ "ind1 ACYGT ACGTA\nind2 RCGTACGTAW\n;\nEND;\nBEGIN SETS;\nCHARSET g1 = 1-4;\nCHARSET g2 = 5-10;\nEND;\n");
		// -nexus writes the input's header and trailing blocks around the new matrix, and no
		// separate partition file is written.
		cli("-i", out("in.nex"), "-iFormat", "NEXUS", "-nexus", "-o", out("out"));
		assertTrue(read("out_1.nex").matches("#NEXUS\nBEGIN DATA;\nDIMENSIONS NTAX=2 NCHAR=10;\nFORMAT DATATYPE=DNA;\nMATRIX\n\n"
				+ "    ind1 AC[CT]GTACGTA\n    ind2 [AG]CGTACGTA[AT]\n;\n\nEND;\nBEGIN SETS;\nCHARSET g1 = 1-4;\nCHARSET g2 = 5-10;\nEND;\n\n"));
		assertFalse(new File(tmp.getRoot(), "out_partition.txt").exists());
		
		// Without -nexus the CHARSETs of the SETS block become the partition file.
		cli("-i", out("in.nex"), "-iFormat", "NEXUS", "-o", out("fa"));
		assertEquals("DNA, g1 = 1-4\nDNA, g2 = 5-10\n", read("fa_partition.txt"));
	}
	
	@Test
	public void vcfInput() throws IOException {
		write("in.vcf", "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tA\n"
				+ "chr1\t1\t.\tA\tG\t50\tPASS\t.\tGT\t0|1\nchr1\t2\t.\tC\tT\t50\tPASS\t.\tGT\t1|0\n"
				+ "chr2\t1\t.\tA\tC\t5\tPASS\t.\tGT\t1|1\nchr2\t2\t.\tG\tT\t.\tPASS\t.\tGT\t./.\n");
		// Phased 0|1 and 1|0 give copies AT and GC. The chr2 site has quality 5, under -mQual 10,
		// so it is REF A on both copies. The ./. genotype gives '?'. Sites are numbered on across
		// chromosomes, so chr2 covers 3-4.
		cli("-i", out("in.vcf"), "-iFormat", "VCF", "-mQual", "10", "-o", out("v"));
		assertTrue(read("v_1.fa").matches(">A\n(AT|GC)A\\?\n"));
		assertEquals("DNA, chr1 = 1-2\nDNA, chr2 = 3-4\n", read("v_partition.txt"));
	}
	
	@Test
	public void vcfWithoutSamplesGivesInd1() throws IOException {
		write("s.vcf", "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
				+ "chr1\t1\t.\tA\tG\t50\tPASS\t.\nchr1\t2\t.\tC\t.\t.\tPASS\t.\n");
		cli("-i", out("s.vcf"), "-iFormat", "VCF", "-o", out("s"));
		// With no sample columns the one row is named Ind1. Here the first site gives ALT G and
		// the site whose ALT is '.' gives REF C.
		assertEquals(">Ind1\nGC\n", read("s_1.fa"));
		assertEquals("DNA, chr1 = 1-2\n", read("s_partition.txt"));
	}
	
	@Test
	public void outputFormats() throws IOException {
		// Sixty-five extra A's make 70 sites. FASTA lines wrap after 60 (5 plus the regex's 55),
		// leaving 10.
		String tail = "A".repeat(65);
		write("in.fa", ">ind1\nACYGT" + tail + "\n>longername12\nACGGT" + tail + "\n");
		cli("-i", out("in.fa"), "-iFormat", "FASTA", "-o", out("f"), "-fasta");
		assertTrue(read("f_1.fa").matches(">ind1\nAC[CT]GTA{55}\nA{10}\n>longername12\nACGGTA{55}\nA{10}\n"));
		
		cli("-i", out("in.fa"), "-iFormat", "FASTA", "-o", out("p"), "-phylip");
		// PHYLIP pads names to ten characters and cuts longername12 to longername.
		assertTrue(read("p_1.txt").matches("   2   70\nind1      AC[CT]GT" + tail + "\nlongernameACGGT" + tail + "\n"));
		
		cli("-i", out("in.fa"), "-iFormat", "FASTA", "-o", out("r"), "-RAxML");
		// RAxML keeps the full name and puts one space before the sequence.
		assertTrue(read("r_1.txt").matches("   2   70\nind1 AC[CT]GT" + tail + "\nlongername12 ACGGT" + tail + "\n"));
		
		cli("-i", out("in.fa"), "-iFormat", "FASTA", "-o", out("n"), "-nexus");
		// NEXUS output gets a new header with MISSING and GAP symbols and a SETS block giving
		// Locus1 = 1 - 70.
		assertTrue(read("n_1.nex").matches("#NEXUS\nBEGIN DATA;\nDIMENSIONS NTAX=2 NCHAR=70;\nFORMAT DATATYPE=DNA MISSING=\\? GAP=-;\nMATRIX\n"
				+ "    ind1 AC[CT]GT" + tail + "\n    longername12 ACGGT" + tail + "\n;\nEND;\n\nBEGIN SETS;\nCHARSET Locus1 = 1 - 70;\nEND;\n"));
	}
	
	@Test
	public void replicatesNamesAndPartitionFile() throws IOException {
		write("in.data.fa", ">ind1\nACYGT\n");
		// -n 3 gives replicate files numbered 1 to 3 and no fourth; one partition file serves them
		// all.
		String printed = cli("-i", out("in.data.fa"), "-iFormat", "FASTA", "-o", out("rep"), "-n", "3");
		for(int n = 1; n <= 3; n++)
			assertTrue(read("rep_" + n + ".fa").matches(">ind1\nAC[CT]GT\n"));
		assertFalse(new File(tmp.getRoot(), "rep_4.fa").exists());
		assertEquals("DNA, Locus1 = 1-5\n", read("rep_partition.txt"));
		assertTrue(printed.contains("100.0% done"));
		assertTrue(printed.contains("Run time (h:mm:ss): "));
		
		// Without -o the name is the input's less its last extension (a child JVM, as -o stays
		// in the option map of this one).
		childCli("-i", out("in.data.fa"), "-iFormat", "FASTA");
		assertTrue(read("in.data_1.fa").matches(">ind1\nAC[CT]GT\n"));
		assertEquals("DNA, Locus1 = 1-5\n", read("in.data_partition.txt"));
	}
	
	@Test
	public void errorMessages() throws IOException {
		assertTrue(childCli("-i", out("x.fa")).contains("Input format not specified (-iFormat)!!!"));
		assertTrue(childCli("-iFormat", "FASTA").contains("Parameter is missing!!!"));
		// A trailing -o without a value throws out of Cli.main instead of printing, so the
		// exception is caught here.
		try {
			cli("-i", out("x.fa"), "-iFormat", "FASTA", "-o");
			throw new AssertionError("no exception");
		} catch (IllegalArgumentException ex) {
			assertEquals("Argument '-o' needs a parameter", ex.getMessage());
		}
		// An unreadable input is reported on the console, not thrown.
		assertTrue(cli("-i", out("none.phy"), "-iFormat", "PHYLIP", "-o", out("x")).contains("ERROR: Input or output file not readable!!!"));
		
		write("in.fa", ">ind1\nACGTA\n");
		// Only ok = 2-3 is kept: 1-x is not a number and 3-9 runs past the 5 sites. The output is
		// therefore sites 2 and 3 of ACGTA, which is CG.
		write("parts.txt", "DNA, bad = 1-x\nDNA, far = 3-9\nDNA, ok = 2-3\n");
		String printed = cli("-i", out("in.fa"), "-iFormat", "FASTA", "-o", out("e"), "-part", out("parts.txt"));
		assertTrue(printed.contains("ERROR in partition file: \"1\" or \"x\" is not a integer!!! Partition is ignored!"));
		assertTrue(printed.contains("ERROR: partition \"3-9\" is not within sequence!!! Partition is ignored!"));
		assertEquals(">ind1\nCG\n", read("e_1.fa"));
		
		// Empty input still yields a first replicate file, and that file is empty.
		write("empty.fa", "");
		cli("-i", out("empty.fa"), "-iFormat", "FASTA", "-o", out("empty"));
		assertEquals("", read("empty_1.fa"));
	}
	
	@Test
	public void runCmdOverloads() throws IOException {
		File pwd = new File(tmp.getRoot(), "pwd.txt");
		// The command runs in this JVM's working directory, which pwd prints.
		new RunCmd().run("pwd", pwd, false);
		assertEquals(System.getProperty("user.dir") + "\n", read("pwd.txt"));
		
		// Passed as an array, the two spaces stay inside one argument.
		new RunCmd().run(new String[] {"echo", "one  two"}, new File(tmp.getRoot(), "echo.txt"), false);
		assertEquals("one  two\n", read("echo.txt"));
		
		// Passed as one string, the command is split on whitespace, so echo gets two arguments and
		// prints 'one two'. The true flag sends the output to the console, where printed() catches
		// it.
		assertEquals("one two\n", printed(() -> new RunCmd().run("echo one  two", true)));
	}
	
	@Test
	public void fastaHelpers() throws IOException {
		ReadFasta readFasta = new ReadFasta();
		File fasta = write("c.fa", ">c1 len=6 coverage: 12.5\nACG T\n\nAC\n>c2\nGG\n");
		// Text after the first space leaves the key. Spaces and blank lines are removed from the
		// sequence, and the value after 'coverage:' goes into the second map, empty when absent.
		HashMap<String, String>[] seqData = readFasta.readFastaFile_getCoverage(fasta, false, true);
		assertEquals("ACGTAC", seqData[0].get(">c1"));
		assertEquals("GG", seqData[0].get(">c2"));
		assertEquals("12.5", seqData[1].get(">c1"));
		assertEquals("", seqData[1].get(">c2"));
		assertTrue(readFasta.readFastaFile_getCoverage(write("empty.fa", ""), false, true)[0].isEmpty());
		
		// Sixty-one values give one line of 60 entries, each followed by a space, then a line with
		// the last. The array form and the space-joined string give the same text.
		String[] values = new String[61];
		java.util.Arrays.fill(values, "30");
		String broken = readFasta.breakQualityLines(values);
		assertEquals(("30 ".repeat(60)) + "\n30", broken);
		assertEquals(broken, readFasta.breakQualityLines(String.join(" ", values)));
		
		// 130 bases break into 60, 60 and 10 with no trailing newline; exactly 60 gives no break.
		assertEquals("A".repeat(60) + "\n" + "A".repeat(60) + "\nAAAAAAAAAA", readFasta.breakLines("A".repeat(130)));
		assertEquals("A".repeat(60), readFasta.breakLines("A".repeat(60)));
	}
}
