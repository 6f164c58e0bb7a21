/*
 * The parsers are called directly and their output is written as copy1/copy2 blocks, so each
 * result is checked as an exact string. Each parser maps an individual's name to a locus name and
 * then to a deque of blocks. It also fills the list it is given with the names in file order. An
 * ambiguous or unphased site opens a new block that holds it and the sites after it.
 */
package solvaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on, read straight from the parsers' blocks, where nothing is random.
 */
public class RulesTest {
	
	/**
	 * write() makes a new uniquely named file in this per-test folder on each call, so one test
	 * can keep several inputs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File write(String text) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}
	
	/** Blocks as "copy1/copy2" pairs, e.g. "AC/AC CGT/TGT". */
	private String blocks(ArrayDeque<String[]> dataList) {
		StringBuilder text = new StringBuilder();
		for(String[] data : dataList)
			text.append(" " + data[0] + "/" + data[1]);
		// The leading space is trimmed, so an empty first block shows as a lone '/'.
		return text.toString().trim();
	}
	
	@Test
	public void ambiguityCodesOpenBlocks() {
		Utils utils = new Utils();
		// Y (C/T) at the third site opens a block holding it and the rest. In 'RA' the first block
		// is empty because the ambiguity is the first site.
		assertEquals("AC/AC CGT/TGT", blocks(utils.parseSequence("ACYGT")));
		assertEquals("/ AA/GA", blocks(utils.parseSequence("RA")));
		// Lowercase is read as uppercase, and N and - go to both copies. Each of W, S, K and M
		// opens its own block: A/T, G/C, T/G and C/A.
		assertEquals("N-/N- A/T G/C T/G C/A", blocks(utils.parseSequence("n-wskm")));
		// X becomes '?' on both copies without opening a block.
		assertEquals("A?C/A?C", blocks(utils.parseSequence("AXC")));
		assertTrue(utils.parseSequence("").isEmpty());
	}
	
	@Test
	public void partitionLines() throws IOException {
		// A line is kept only if it has a name and a numeric from-to range, in file order. The
		// 'DNA,' prefix is optional and spaces around '-' are allowed. The blank line, 1-x, the
		// single site 7 and the line without '=' are dropped.
		LinkedHashMap<String, Integer[]> partitionMap = new Utils().parsePartition(write("DNA, g1 = 1-5\n\ng2=6 - 10\nDNA, bad = 1-x\nDNA, site = 7\nno range\n"));
		assertEquals("[g1, g2]", partitionMap.keySet().toString());
		assertArrayEquals(new Integer[] {1, 5}, partitionMap.get("g1"));
		assertArrayEquals(new Integer[] {6, 10}, partitionMap.get("g2"));
	}
	
	@Test
	public void vcfBlocks() throws IOException {
		File vcf = write("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tP\tU\n"
				+ "c1\t1\t.\tA\tG\t50\tPASS\t.\tGT:DP\t0|1:9\t0/1\n"
				+ "c1\t2\t.\tC\tT,G\t50\tPASS\t.\tGT\t1|0\t2/1\n"
				+ "c1\t3\t.\tGTT\tG\t50\tPASS\t.\tGT\t0|1\t./.\n"
				+ "c1\t4\t.\tT\t.\t.\tPASS\t.\tGT\t0|0\t0/0\n"
				+ "c1\t5\t.\tT\t.\t.\tPASS\t.\tGT\t0|0\t0/0\n"
				+ "c1\t6\t.\tA\tC\t5\tPASS\t.\tGT\t1|1\t1/1\n"
				+ "c1\t7\t.\tA\t.\t.\tPASS\t.\tGT\t0|0\t.\n"
				+ "c1\t8\t.\tAGG\tA\t50\tPASS\t.\tGT\t0|1\t1|1\n"
				+ "c1\t20\t.\tC\tT\t50\tPASS\t.\tGT\t1|.\t./1\n"
				+ "c2\t1\t.\tA\tAC\t50\tPASS\t.\tGT\t1|0\t1\n");
		ArrayList<String> rgList = new ArrayList<String>();
		// The second argument is the quality threshold: the site at position 6, quality 5, is
		// written as REF for both samples. Sample names come from the columns after FORMAT.
		HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap = new ParseVcf().parseVcfVariantSites(vcf, 10, rgList);
		assertEquals("[P, U]", rgList.toString());
		// Phased genotypes stay in the first block; the indel's REF lines (4 and 5) are skipped,
		// and line 6 is below the quality, so it is REF. After the deletion at 8, only position 9
		// and 10 would be skipped, so 20 and c2 are read. A missing allele gives '?' on its copy.
		assertEquals("ATTTAAGGT/GC--AA--?", blocks(rgDataMap.get("P").get("c1")));
		// Each unphased genotype opens a block; missing genotypes add '?' as long as the site to
		// the last one.
		assertEquals("/ A/G G??A?--/T??A?-- ?/T", blocks(rgDataMap.get("U").get("c1")));
		// Each chromosome is its own locus, so c2 is read into a separate deque.
		assertEquals("C/-", blocks(rgDataMap.get("P").get("c2")));
		// U's single-allele genotype fills only the first copy, and the second gets '?'.
		assertEquals("C/?", blocks(rgDataMap.get("U").get("c2")));
	}
	
	@Test
	public void interleavedPhylipAndRaxml() throws IOException {
		ArrayList<String> rgList = new ArrayList<String>();
		HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap = new ParsePhylip().parse(
				write("3 6\na b       AC\nc         GT\nd         TT\n\nGT\nTT\nAC\n\nRR\nGG\nCC\n"), null, true, false, rgList);
		assertEquals("[a_b, c, d]", rgList.toString());
		// Each R opens its own block, so RR gives two one-site blocks.
		assertEquals("ACGT/ACGT A/G A/G", blocks(rgDataMap.get("a_b").get("Locus1")));
		assertEquals("GTTTGG/GTTTGG", blocks(rgDataMap.get("c").get("Locus1")));
		assertEquals("TTACCC/TTACCC", blocks(rgDataMap.get("d").get("Locus1")));
		
		rgList.clear();
		// With the last flag set the name ends at the first space, and the space inside 'A C' is
		// dropped from the sequence.
		rgDataMap = new ParsePhylip().parse(write("2 4\nlong_name A C\nb GG\nGT\nTT\n"), null, true, true, rgList);
		assertEquals("[long_name, b]", rgList.toString());
		assertEquals("ACGT/ACGT", blocks(rgDataMap.get("long_name").get("Locus1")));
	}
	
	@Test
	public void interleavedNexusWithMrBayesCharsets() throws IOException {
		ArrayList<String> rgList = new ArrayList<String>();
		// The two builders receive the text before and after the matrix.
		StringBuilder[] nexusArguments = {new StringBuilder(), new StringBuilder()};
		HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap = new ParseNexus().parse(write(
				"#NEXUS\nBegin data;\nDimensions ntax = 2 nchar = 6;\nFormat datatype=dna interleave=yes;\nMatrix\n"
				+ "a ACG\nb TTT\n\na TYA\nb GGG\n;\nEnd;\nbegin mrbayes;\ncharset g1 = 1 - 3;\ncharset g2 = 4-6;\nend;\n"),
				nexusArguments, rgList);
		assertEquals("[a, b]", rgList.toString());
		assertEquals("ACG/ACG", blocks(rgDataMap.get("a").get("g1")));
		// Y at site 5 opens a block inside g2, so TYA gives T and then CA/TA.
		assertEquals("T/T CA/TA", blocks(rgDataMap.get("a").get("g2")));
		assertEquals("GGG/GGG", blocks(rgDataMap.get("b").get("g2")));
		assertTrue(nexusArguments[0].toString().endsWith("MATRIX\n"));
		assertTrue(nexusArguments[1].toString().contains("charset g2 = 4-6;\nend;"));
		
		// NTAX may stand in a TAXA block before the CHARACTERS block.
		rgList.clear();
		// NTAX is taken from the TAXA block, and a bare INTERLEAVE counts as interleaved.
		rgDataMap = new ParseNexus().parse(write("#NEXUS\nBEGIN TAXA;\nDIMENSIONS NTAX=2;\nTAXLABELS a b;\nEND;\nBEGIN CHARACTERS;\n"
				+ "DIMENSIONS NCHAR=4;\nFORMAT DATATYPE=DNA INTERLEAVE;\nMATRIX\na AC\nb GG\n\na GT\nb TT\n;\nEND;\n"),
				new StringBuilder[] {new StringBuilder(), new StringBuilder()}, rgList);
		assertEquals("[a, b]", rgList.toString());
		assertEquals("ACGT/ACGT", blocks(rgDataMap.get("a").get("Locus1")));
	}
	
	@Test
	public void nexusWithoutLabels() throws IOException {
		ArrayList<String> rgList = new ArrayList<String>();
		StringBuilder[] nexusArguments = {new StringBuilder(), new StringBuilder()};
		HashMap<String, LinkedHashMap<String, ArrayDeque<String[]>>> rgDataMap = new ParseNexus().parse(write(
				"#NEXUS\nBEGIN DATA;\nDIMENSIONS NTAX=2 NCHAR=4;\nFORMAT DATATYPE=DNA NOLABELS;\nTAXLABELS first\n  second;\nMATRIX\nAC GT\nKAAA\n;\nEND;\n"),
				nexusArguments, rgList);
		assertEquals("[first, second]", rgList.toString());
		assertEquals("ACGT/ACGT", blocks(rgDataMap.get("first").get("Locus1")));
		// K at the first site leaves an empty first block.
		assertEquals("/ TAAA/GAAA", blocks(rgDataMap.get("second").get("Locus1")));
		// NOLABELS is cut from the saved header, leaving the space that stood before it.
		assertTrue(nexusArguments[0].toString().contains("FORMAT DATATYPE=DNA ;"));
		
		rgList.clear();
		nexusArguments = new StringBuilder[] {new StringBuilder(), new StringBuilder()};
		rgDataMap = new ParseNexus().parse(write("#NEXUS\nBEGIN DATA;\nDIMENSIONS NTAX=2 NCHAR=2;\nFORMAT DATATYPE = DNA NOLABELS GAP=-;\nMATRIX\nAC\nGT\n;\nEND;\n"),
				nexusArguments, rgList);
		// Without TAXLABELS the names are Ind_1, Ind_2 in row order.
		assertEquals("[Ind_1, Ind_2]", rgList.toString());
		assertTrue(nexusArguments[0].toString().contains("FORMAT DATATYPE = DNA  GAP=-;"));
	}
}
