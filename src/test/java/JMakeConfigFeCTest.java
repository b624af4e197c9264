/*
 * Runs the JMakeConfigFeC program end to end in a child JVM inside a fresh temporary directory,
 * fed by a generated parameter file, then checks its exit code, its console output and the out.imd
 * and crystal.conf files it writes. run() sets the shared fields dir and printed, which read() and
 * atoms() then use, so each test calls run() first. atoms() checks the shared header and the
 * coordinate bounds and returns the atom lines for each test's own counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**	Runs JMakeConfigFeC as a user does: in its own JVM and working directory, on a parameter file. */
public class JMakeConfigFeCTest {
	
	/**
	 * Same lattice constant as in BASE; the expected box lengths are whole multiples of it.
	 */
	private static final double L = 8.6103;
	/**
	 * Lines common to every case; each test appends its box lengths, pbc flags, concentration and
	 * axes.
	 */
	private static final String BASE = "outfile out.imd\nmass 55.845 12.011  # Fe C\nlattice_const 8.6103\n";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private File dir;
	private String printed;
	
	/** Writes params (if not null) to p.param in a fresh directory, runs the program there with args, returns its exit code. */
	private int run(String params, String... args) throws Exception {
		dir = tmp.newFolder();
		if (params!=null) Files.writeString(new File(dir, "p.param").toPath(), params);
		// Starts the child with the running JVM's java binary and classpath, so it finds the same
		// compiled JMakeConfigFeC.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"), "JMakeConfigFeC");
		pb.command().addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error messages in printed too, and reading the stream
		// fully before waitFor keeps the child from blocking on a full pipe.
		Process proc = pb.directory(dir).redirectErrorStream(true).start();
		printed = new String(proc.getInputStream().readAllBytes());
		return proc.waitFor();
	}
	
	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}
	
	/** Checks the box lines of the header and that all atoms lie inside; returns the atom lines. */
	private List<String> atoms(double x, double y, double z) throws Exception {
		List<String> lines = read("out.imd");
		assertEquals(Arrays.asList("#F A 1 1 1 3 0 0", "#C number type mass x y z", String.format("#X %f 0 0", x),
				String.format("#Y 0 %f 0", y), String.format("#Z 0 0 %f", z), "#E"), lines.subList(0, 6));
		// After the six header lines each atom line holds number, type, mass, x, y, z, so f[3+d]
		// is coordinate d.
		List<String> atoms = lines.subList(6, lines.size());
		double[] box = {x, y, z};
		for (String a : atoms) {
			String[] f = a.split(" ");
			for (int d=0;d<3;d++) {
				double v = Double.parseDouble(f[3+d]);
				assertTrue(a, v>=0 && v<box[d]);
			}
		}
		return atoms;
	}
	
	@Test
	public void cubicPeriodicBoxAtMaximumConcentration() throws Exception {
		// Box lengths round to whole cells: 17/8.6103≈1.97 gives 2, 26/8.6103≈3.02 gives 3,
		// 9/8.6103≈1.05 gives 1, so 6 cells.
		int exit = run(BASE+"startNr 5\nbox_x 17\nbox_y 26\nbox_z 9\npbc 1 1 1\ncarbonConc 1.8181818181818181\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param");
		assertEquals(printed, 0, exit);
		List<String> atoms = atoms(2*L, 3*L, L);
		// Six cells of 55 atoms each give 330 atoms, of which 6 are carbon and 324 iron, since
		// 6/330 is 1.8182 percent.
		assertEquals(6*55, atoms.size());
		int carbon = 0;
		for (int i=0;i<atoms.size();i++) {
			String[] f = atoms.get(i).split(" ");
			// Numbering starts at startNr and rises by one per atom.
			assertEquals(String.valueOf(5+i), f[0]);
			// Type 1 is carbon; each type has its own fixed mass string.
			assertEquals(f[1].equals("1") ? "0.001245" : "0.005788", f[2]);
			if (f[1].equals("1")) carbon++;
		}
		assertEquals(6, carbon);
		assertTrue(printed, printed.contains("324 Fe atoms, 6 C atoms, concentration 1.8182"));
		// The lattice constant written to crystal.conf is a third of L.
		assertEquals(Arrays.asList("name\tdefault", "orientation_x 1 0  0", "orientation_y 0 1  0", "orientation_z 0 0  1",
				"structure\tFeC", "latticeConst\t"+L/3.0, "#nearestNeighCutoff\t0"), read("crystal.conf"));
	}
	
	@Test
	public void rotatedLatticeFromTwoAxes() throws Exception {
		int exit = run(BASE+"box_x 40\nbox_y 40\nbox_z 30\npbc 1 1 1\ncarbonConc 0\nnew_x 1 1 0\nnew_z 0 0 1\n", "p.param");
		assertEquals(printed, 0, exit);
		List<String> conf = read("crystal.conf");
		// The missing y axis is z×x: (0,0,1)×(1,1,0) = (-1,1,0).
		assertEquals(Arrays.asList("orientation_x 1 1  0", "orientation_y -1 1  0", "orientation_z 0 0  1"), conf.subList(1, 4));
		// Along [110] the period is L√2≈12.18, so 40 gives 3 periods; z gets 30/8.6103≈3.48, so 3
		// cells.
		double c = L*Math.sqrt(2);
		List<String> atoms = atoms(3*c, 3*c, 3*L);
		// 54 Fe atoms per supercell volume, no carbon
		assertEquals(54*3*3*3*2, atoms.size());
		for (String a : atoms) assertTrue(a, a.split(" ")[1].equals("0"));
	}
	
	@Test
	public void nonPeriodicAxisKeepsGivenLength() throws Exception {
		// With pbc off for y, its length 20 stays as given; x becomes y×z = (1,0,0).
		int exit = run(BASE+"box_x 17\nbox_y 20\nbox_z 9\npbc 1 0 1\ncarbonConc 0\nnew_y 0 1 0\nnew_z 0 0 1\n", "p.param");
		assertEquals(printed, 0, exit);
		atoms(2*L, 20, L);
		assertEquals("orientation_x 1 0  0", read("crystal.conf").get(1));
		assertTrue(printed, printed.contains("Succesfully created structure with "));
	}
	
	@Test
	public void mistakesEndWithTheirMessage() throws Exception {
		String ok = BASE+"box_x 17\nbox_y 17\nbox_z 17\npbc 1 1 1\n";
		// Each case holds the parameter text (null writes no file), the program argument (null
		// passes none) and the message the output must start with.
		String[][] cases = {
			{null, null, "No parameter file specified"},
			{null, "missing.param", "Parameter file not found"},
			{BASE+"box_x 17\nbox_y 17\npbc 1 1 1\ncarbonConc 1\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param", "Parameter 'box_z' not found"},
			{BASE+"box_x 17\nbox_y 17\nbox_z 17\ncarbonConc 1\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param", "Parameter 'pbc' not found"},
			{ok+"mass 55.845\ncarbonConc 1.8181818181818181\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param", "Invalid value for 'mass' found"},
			{ok+"carbonConc 1\nnew_x 1 1 0\nnew_y 1 0 0\n", "p.param", "Axis x and y are not othogonal"},
			{ok+"carbonConc 1\nnew_x 0 0 0\nnew_y 0 1 0\n", "p.param", "Axis x is the null vector"},
			{ok+"carbonConc 1\nnew_x 1 0 0\n", "p.param", "Axis are invalid. 'new_x', 'new_y' and 'new_z' must be orthogonal"},
			{ok+"carbonConc 1.9\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param", "carbonConc to large, can only create a maximum concentration of 1.8181"},
			{ok+"carbonConc -0.1\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param", "carbonConc must be >0"},
			{ok+"startNr -1\ncarbonConc 1\nnew_x 1 0 0\nnew_y 0 1 0\n", "p.param", "No valid value for 'startNr', must be non negative"},
		};
		for (String[] c : cases) {
			int exit = c[1]==null ? run(c[0]) : run(c[0], c[1]);
			// Every rejected input must exit with status 1.
			assertEquals(c[2], 1, exit);
			assertTrue(c[2]+" / "+printed, printed.startsWith(c[2]));
		}
	}
}
