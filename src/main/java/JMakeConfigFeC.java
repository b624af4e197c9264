/*
 * Builds a block of iron atoms, with carbon in some sub-blocks, for an atom-configuration file,
 * and also writes a small crystal.conf; the box axes are given as integer lattice directions. main
 * reads its settings through Parameters, which parses a key/value file and fills in a missing
 * third axis from the other two. It then turns the axes into a rotation matrix, fits the box size
 * to the axes' repeat lengths and tiles space with copies of one of two template blocks from
 * LatticesStructure, choosing the carbon-holding block at random for each copy. Each template atom
 * is scaled by the lattice constant, rotated, and written only if it lands inside the box,
 * numbered consecutively from startNr.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**	Writes an atom configuration of bcc iron in which randomly chosen cells contain a carbon atom,
 *	together with a matching crystal.conf file.
 */
public class JMakeConfigFeC {
		
	/**
	 * Two template blocks given as Cartesian positions plus a type column, where 0 is counted as
	 * iron and 1 as carbon. The type also serves as the mass index in the output. The constructor
	 * rewrites the arrays in place into fractional coordinates, so the raw numbers below are never
	 * used directly.
	 */
	private enum LatticesStructure {
		
		/**
		 * The only row whose type is 1 is the single carbon entry; main counts it against the
		 * other rows to get the highest concentration it can reach.
		 */
		FeC("FeC", 2, new double[][]{
			{0.057415,	0.020701,	0.035882,	0},
			{1.467905,	1.489785,	1.446372,	0},
			{0.057415,	0.020701,	2.856863,	0},
			{0.026049,	2.914004,	0.004516,	0},
			{0.026049,	2.914004,	2.888229,	0},
			{2.878396,	0.020701,	0.035882,	0},
			{2.878396,	0.020701,	2.856863,	0},
			{4.304267,	1.420939,	4.282734,	0},
			{2.909762,	2.914004,	2.888229,	0},
			{2.909762,	2.914004,	0.004516,	0},
			{1.467905,	1.462658,	4.313043,	0},
			{4.304267,	1.420939,	7.239854,	0},
			{0.047798,	0.020701,	5.761294,	0},
			{1.467905,	1.462658,	7.209545,	0},
			{0.027536,	2.88053,	5.761294,	0},
			{2.888013,	0.020701,	5.761294,	0},
			{2.908275,	2.88053,	5.761294,	0},
			{1.467905,	4.335623,	1.446372,	0},
			{0.026049,	5.757242,	0.004516,	0},
			{1.467905,	7.181461,	1.446372,	0},
			{0.026049,	5.757242,	2.888229,	0},
			{2.909762,	5.757242,	0.004516,	0},
			{2.909762,	5.757242,	2.888229,	0},
			{4.304267,	7.250307,	4.282734,	0},
			{1.467905,	7.208588,	4.313043,	0},
			{1.467905,	4.335623,	4.337027,	0},
			{1.467905,	4.335623,	7.185562,	0},
			{4.304267,	7.250307,	7.239854,	0},
			{0.027536,	5.790716,	5.761294,	0},
			{1.467905,	7.208588,	7.209545,	0},
			{2.908275,	5.790716,	5.761294,	0},
			{4.334576,	1.462658,	1.446372,	0},
			{5.782827,	0.020701,	0.026265,	0},
			{7.231078,	1.462658,	1.446372,	0},
			{5.782827,	0.020701,	2.86648,	0},
			{5.782827,	2.88053,	0.006003,	0},
			{5.782827,	2.88053,	2.886742,	0},
			{7.261387,	1.420939,	4.282734,	0},
			{7.261387,	1.420939,	7.239854,	0},
			{5.782827,	0.020701,	5.761294,	0},
			{5.782827,	2.57587,	5.761294,	0},
			{4.358559,	4.335623,	1.446372,	0},
			{4.334576,	7.208588,	1.446372,	0},
			{7.207095,	4.335623,	1.446372,	0},
			{5.782827,	5.790716,	0.006003,	0},
			{7.231078,	7.208588,	1.446372,	0},
			{5.782827,	5.790716,	2.886742,	0},
			{7.261387,	7.250307,	4.282734,	0},
			{4.374834,	4.335623,	4.353301,	0},
			{4.374834,	4.335623,	7.169288,	0},
			{5.782827,	6.095376,	5.761294,	0},
			{7.190821,	4.335623,	7.169288,	0},
			{7.261387,	7.250307,	7.239854,	0},
			{5.782827,	4.335623,	5.761294,	1},
			{7.190821,	4.335623,	4.353301,	0}}, 8.6298),

		/**
		 * Same layout as FeC but with no type-1 row, so copies of this block add only iron; it is
		 * scaled by its own divisor.
		 */
		Fe("Fe", 2, new double[][]{
			{0.027514,	0.019775,	0.009458,	0},
			{1.45994,	1.452202,	1.441885,	0},
			{0.027514,	0.019775,	2.875171,	0},
			{1.45994,	1.452202,	4.308458,	0},
			{0.027514,	0.019775,	5.740885,	0},
			{1.45994,	1.452202,	7.174171,	0},
			{0.027514,	2.885489,	0.009458,	0},
			{1.45994,	4.318775,	1.441885,	0},
			{0.027514,	2.885489,	2.875171,	0},
			{1.45994,	4.318775,	4.308458,	0},
			{0.027514,	2.885489,	5.740885,	0},
			{1.45994,	4.318775,	7.174171,	0},
			{0.027514,	5.751202,	0.009458,	0},
			{1.45994,	7.184489,	1.441885,	0},
			{0.027514,	5.751202,	2.875171,	0},
			{1.45994,	7.184489,	4.308458,	0},
			{0.027514,	5.751202,	5.740885,	0},
			{1.45994,	7.184489,	7.174171,	0},
			{2.893227,	0.019775,	0.009458,	0},
			{4.326514,	1.452202,	1.441885,	0},
			{2.893227,	0.019775,	2.875171,	0},
			{4.326514,	1.452202,	4.308458,	0},
			{2.893227,	0.019775,	5.740885,	0},
			{4.326514,	1.452202,	7.174171,	0},
			{2.893227,	2.885489,	0.009458,	0},
			{4.326514,	4.318775,	1.441885,	0},
			{2.893227,	2.885489,	2.875171,	0},
			{4.326514,	4.318775,	4.308458,	0},
			{2.893227,	2.885489,	5.740885,	0},
			{4.326514,	4.318775,	7.174171,	0},
			{2.893227,	5.751202,	0.009458,	0},
			{4.326514,	7.184489,	1.441885,	0},
			{2.893227,	5.751202,	2.875171,	0},
			{4.326514,	7.184489,	4.308458,	0},
			{2.893227,	5.751202,	5.740885,	0},
			{4.326514,	7.184489,	7.174171,	0},
			{5.75894,	0.019775,	0.009458,	0},
			{7.192227,	1.452202,	1.441885,	0},
			{5.75894,	0.019775,	2.875171,	0},
			{7.192227,	1.452202,	4.308458,	0},
			{5.75894,	0.019775,	5.740885,	0},
			{7.192227,	1.452202,	7.174171,	0},
			{5.75894,	2.885489,	0.009458,	0},
			{7.192227,	4.318775,	1.441885,	0},
			{5.75894,	2.885489,	2.875171,	0},
			{7.192227,	4.318775,	4.308458,	0},
			{5.75894,	2.885489,	5.740885,	0},
			{7.192227,	4.318775,	7.174171,	0},
			{5.75894,	5.751202,	0.009458,	0},
			{7.192227,	7.184489,	1.441885,	0},
			{5.75894,	5.751202,	2.875171,	0},
			{7.192227,	7.184489,	4.308458,	0},
			{5.75894,	5.751202,	5.740885,	0},
			{7.192227,	7.184489,	7.174171,	0}}, 8.598);


		public String name;
		public int elements;
		/**
		 * Rows of {x, y, z, type}; after construction x, y, z are fractions of one block edge, so
		 * main adds the block index and then multiplies by the lattice constant.
		 */
		public double[][] cell;
		
		/**
		 * Modifies the passed array itself rather than a copy. Example for the first FeC row:
		 * 0.057415 / 8.6298 ≈ 0.006653, plus 0.011 gives about 0.017653.
		 */
		private LatticesStructure(String name, int elements, double [][] cell, double div) {
			this.cell = cell;
			//Scale positions to fractions of the cell and shift them slightly off the cell boundaries.
			for (int i=0;i<cell.length;i++) {
				this.cell[i][0]/=div;
				this.cell[i][1]/=div;
				this.cell[i][2]/=div;
				this.cell[i][0]+=0.011;
				this.cell[i][1]+=0.023;
				this.cell[i][2]+=0.032;
			}
			this.name = name;
			this.elements = elements;
		}
		
	}
	
	/** Main routine. Requires one command line parameter, the path of the parameter file. */
	public static void main(String [] args) throws IOException {
		
		//Sets the locale, so that formatted numbers use a dot as decimal separator.
		Locale.setDefault(Locale.US);
		// Check command line parameters.
		if (args.length==0) {
			// Exits with status 1 before any output file is opened.
			System.out.println("No parameter file specified");
			System.exit(1);
		}
		File f = new File(args[0]);
		if (!f.exists()) {
			System.out.println("Parameter file not found");
			System.exit(1);
		}
		
		// The constructor reports and exits on missing or invalid settings, so the code below
		// relies on every field being set and on all three axes being filled.
		Parameters params = new Parameters(f);

		// Opened without auto-flush; the buffered atom lines reach the file when it is closed
		// after the loop.
		PrintWriter out = new PrintWriter(new FileOutputStream(params.outFile), false);
		
		// Copied into doubles so that normalising leaves the integer vectors intact for the cell
		// lengths below and for crystal.conf.
		double[] x_axis = new double[] {params.x_axis_int[0],params.x_axis_int[1],params.x_axis_int[2]};
		double[] y_axis = new double[] {params.y_axis_int[0],params.y_axis_int[1],params.y_axis_int[2]};
		double[] z_axis = new double[] {params.z_axis_int[0],params.z_axis_int[1],params.z_axis_int[2]};
		
		normalize(x_axis);
		normalize(y_axis);
		normalize(z_axis);
		
		// The unit axes become the rows, so multiplying a position by this matrix gives its
		// components along the new x, y and z axes. The rows are orthogonal because Parameters
		// rejects non-orthogonal pairs and derives the third axis by a cross product.
		double[][] rotMatrix = new double[3][];
		rotMatrix[0] = x_axis;
		rotMatrix[1] = y_axis;
		rotMatrix[2] = z_axis;
		
		// Repeat length along the new x axis: the lattice constant times the length of the reduced
		// integer direction. For example, 8.6 with (1,1,0) gives 8.6·√2 ≈ 12.16.
		double cell_x = params.lattConst*Math.sqrt(params.x_axis_int[0]*params.x_axis_int[0] + params.x_axis_int[1]*params.x_axis_int[1] + params.x_axis_int[2]*params.x_axis_int[2]);
		double cell_y = params.lattConst*Math.sqrt(params.y_axis_int[0]*params.y_axis_int[0] + params.y_axis_int[1]*params.y_axis_int[1] + params.y_axis_int[2]*params.y_axis_int[2]);
		double cell_z = params.lattConst*Math.sqrt(params.z_axis_int[0]*params.z_axis_int[0] + params.z_axis_int[1]*params.z_axis_int[1] + params.z_axis_int[2]*params.z_axis_int[2]);

		// With periodic boundaries the box edge is snapped to the nearest whole number of repeat
		// lengths, so the lattice continues across the boundary. For example, box_x 30 and cell_x
		// 12.16 give round(2.47) = 2, so max_x = 24.32. Without pbc the given size is kept.
		double max_x  = (params.pbc[0] ? cell_x*Math.round(params.box_x/cell_x ) : params.box_x);
		double max_y  = (params.pbc[1] ? cell_y*Math.round(params.box_y/cell_y ) : params.box_y);
		double max_z  = (params.pbc[2] ? cell_z*Math.round(params.box_z/cell_z ) : params.box_z);

		
		// Under pbc, a box smaller than half a repeat length rounds to zero; without pbc, a box of
		// zero stays zero. Both cases fall back to one repeat length.
		if (max_x==0) max_x = cell_x;
		if (max_y==0) max_y = cell_y;
		if (max_z==0) max_z = cell_z;
		
		// Counts the template's entries by type. With the single carbon row among 55 entries,
		// maxConc is 1/55·100 ≈ 1.818 percent, the value reached if every block were the FeC one.
		int cAtoms = 0, feAtoms = 0;
		for (double [] d : LatticesStructure.FeC.cell) {
			if (d[3]==0)feAtoms++;
			else cAtoms++;
		}
		
		double maxConc = (double)cAtoms/(feAtoms+cAtoms)*100.0;
		
		if (params.carbonConc<0) {
			System.out.println("carbonConc must be >0");
			System.exit(1);
		}
		if (params.carbonConc>maxConc) {
			System.out.println("carbonConc to large, can only create a maximum concentration of " + maxConc);
			System.exit(1);
		}
		
		// Chance per block of using the carbon template; for example, carbonConc 0.5 gives
		// 0.5/1.818 ≈ 0.275. With carbonConc 0 this is 0, and since nextDouble() never returns a
		// negative value, FeC is never selected.
		double pickFeCProp = params.carbonConc/maxConc;
		
		// Unseeded, so each run places the carbon blocks differently.
		Random rand = new Random();
		
		LatticesStructure structure = null;
		
		printHeader(out, max_x, max_y, max_z);
		// Atom numbers continue from startNr and grow only for atoms that are actually written.
		int number = params.startNr;
		
		//Create 3d structure of FeC
		//print number, then type, then mass, then position
		
		//Number of cells in each direction, so that the rotated lattice covers the whole box
		int maxBox =(int)(Math.sqrt(3.0)*(Math.max(Math.max(max_x, max_y),max_z)/params.lattConst))+1;
		
		int atomsCreated = 0, feAtomsCreated = 0, cAtomsCreated = 0;
		
		// Block indices run from -maxBox to maxBox-1 because the rotated box can reach into
		// negative original coordinates, and its diagonal is at most √3 times its longest edge.
		// For example, a longest edge of 24.32 with lattConst 8.6 gives (int)4.90+1 = 5, so
		// 10×10×10 blocks are visited and most of their atoms are then discarded.
		for (int i = -maxBox;i<maxBox;i++) {
			for (int j = -maxBox;j<maxBox;j++) {
				for (int k = -maxBox;k<maxBox;k++) {
					// A number is drawn for every block, including blocks lying wholly outside the
					// box, so the realised carbon share varies around carbonConc; the summary at
					// the end reports it.
					if (rand.nextDouble()<pickFeCProp) {
						structure = LatticesStructure.FeC;
					} else {
						structure = LatticesStructure.Fe;
					}
					for (int n=0;n<structure.cell.length;n++) {
						
						double [] p = new double[3];
						// The block offset is added in fractional units before scaling, so block
						// (i,j,k) is shifted by i, j and k lattice constants along the original
						// axes.
						p[0]=(structure.cell[n][0]+i)*params.lattConst;
						p[1]=(structure.cell[n][1]+j)*params.lattConst;
						p[2]=(structure.cell[n][2]+k)*params.lattConst;
						
						double [] r = new double[3];
						// Row-times-vector product: r[0] is the projection of p on the unit new-x
						// axis, and r[1] and r[2] likewise for y and z.
						r[0] = p[0]*rotMatrix[0][0] + p[1]*rotMatrix[0][1] + p[2]*rotMatrix[0][2];
						r[1] = p[0]*rotMatrix[1][0] + p[1]*rotMatrix[1][1] + p[2]*rotMatrix[1][2];
						r[2] = p[0]*rotMatrix[2][0] + p[1]*rotMatrix[2][1] + p[2]*rotMatrix[2][2];
						
						// The type column doubles as the index into params.mass.
						int type = (int)structure.cell[n][3];
						
						// Half-open bounds keep atoms in [0, max), so an atom sitting exactly on
						// an upper face is dropped.
						if (!(r[0]>=0&&r[0]<max_x)) continue;
						if (!(r[1]>=0&&r[1]<max_y)) continue;
						if (!(r[2]>=0&&r[2]<max_z)) continue;
						
						// Columns follow the header's "number type mass x y z" line; the mass was
						// already scaled when it was parsed.
						out.println(String.format("%d %d %.6f %.6f %.6f %.6f", number++, type, params.mass[type], r[0], r[1], r[2]));
						atomsCreated++;
						if (type==0) feAtomsCreated++;
						else cAtomsCreated++;
						
					}
				}
			}
		}
		
		out.close();
		
		// Written to a fixed name in the working directory, independent of outFile, and
		// overwritten on each run.
		PrintWriter crystalConf = new PrintWriter("crystal.conf");
		crystalConf.println("name\tdefault");
		// Records the reduced integer axes, including any axis derived by Parameters.
		crystalConf.println(String.format("orientation_x %d %d  %d",params.x_axis_int[0], params.x_axis_int[1], params.x_axis_int[2]));
		crystalConf.println(String.format("orientation_y %d %d  %d",params.y_axis_int[0], params.y_axis_int[1], params.y_axis_int[2]));
		crystalConf.println(String.format("orientation_z %d %d  %d",params.z_axis_int[0], params.z_axis_int[1], params.z_axis_int[2]));
		crystalConf.println("structure\tFeC");
		// Receives a third of lattConst.
		crystalConf.println("latticeConst\t"+params.lattConst/3.0);
		crystalConf.println("#nearestNeighCutoff\t0");
		crystalConf.close();
		
		
		System.out.println("Succesfully created structure with "+atomsCreated+" atoms.");
		// The ratio is computed in float; if no atom fell inside the box, 0/0 gives NaN and that
		// is what is printed.
		System.out.println(String.format("%d Fe atoms, %d C atoms, concentration %.4f", feAtomsCreated, cAtomsCreated, (float)cAtomsCreated/atomsCreated*100.0f));
		
	}
	
	/**
	 * Writes a format line, a column list matching the atom lines in main, and the three box edges
	 * as a diagonal matrix with six decimals, ended by "#E". It must run before any atom line is
	 * printed.
	 */
	private static void printHeader(PrintWriter pw, double  x, double y, double z) {
		pw.println("#F A 1 1 1 3 0 0");
		pw.println("#C number type mass x y z");
		pw.println(String.format("#X %f 0 0", x));
		pw.println(String.format("#Y 0 %f 0", y));
		pw.println(String.format("#Z 0 0 %f", z));
		pw.println("#E");
	}
	
	/**
	 * Scales v in place to unit length. A zero vector would give NaN components, but main only
	 * calls it on axes that checkAxis has verified are not the null vector.
	 */
	private static void normalize(double[] v) {
		double n = Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
		v[0]/=n;
		v[1]/=n;
		v[2]/=n;
	}
	
	/**
	 * Integer cross product u × v; for example, (1,0,0) × (0,1,0) = (0,0,1).
	 */
	private static int[] crossProduct(int[] u, int[] v) {
		return new int[] {u[1]*v[2]-u[2]*v[1], u[2]*v[0]-u[0]*v[2], u[0]*v[1]-u[1]*v[0]};
	}
	
	/**
	 * Greatest common divisor of all entries, folded pairwise with euclid. For example, (2,4,-6)
	 * gives euclid(2,4)=2, then euclid(2,-6)=2. An all-zero vector yields 1 rather than 0, so
	 * callers can divide by the result.
	 */
	private static int gcd(int[] v) {
		if (v.length==0) return 1;
		if (v.length==1) return Math.abs(v[0]);
		int gcd = euclid( v[0], v[1] );
		for (int i=2;i<v.length;i++) {
			gcd = euclid(gcd, v[i]);
		}
		return gcd==0 ? 1 : gcd;
	}
		
	/**
	 * Fills r with a random permutation matrix: all nine entries are zeroed, then each row gets a
	 * single 1 in a column taken from a shuffled list of 0, 1, 2, so no two rows share a column. r
	 * must already hold three rows of length three.
	 */
	private static void makeRandomRotation(int[][] r, Random rand) {
		r[0][0] = 0;
		r[0][1] = 0;
		r[0][2] = 0;
		
		r[1][0] = 0;
		r[1][1] = 0;
		r[1][2] = 0;
		
		r[2][0] = 0;
		r[2][1] = 0;
		r[2][2] = 0;
		
		ArrayList<Integer> v = new ArrayList<Integer>();
		v.add(0);
		v.add(1);
		v.add(2);
		
		Collections.shuffle(v, rand);
		
		r[0][v.get(0)] = 1;
		r[1][v.get(1)] = 1;
		r[2][v.get(2)] = 1;
		
	}
	
	/**
	 * Recursive Euclid on absolute values, so signs never affect the result. For example, (12,18)
	 * → (18,12) → (12,6) → (6,0) returns 6; euclid(0,0) returns 0.
	 */
	private static int euclid(int a, int b) {
		a = Math.abs(a);
		b = Math.abs(b);
		if (b==0) return a;
		return euclid(b, a%b );
	}
	
	
	/**
	 * Settings read from a whitespace-separated key/value file. NaN and null defaults mark
	 * required values not yet seen, and the checks at the end of the constructor exit when any is
	 * still unset.
	 */
	private static class Parameters {
		
		String outFile;
		int startNr = 0;
		double box_x = Double.NaN;
		double box_y = Double.NaN;
		double box_z = Double.NaN;
		double lattConst = Double.NaN;
		boolean[] pbc;
		/**
		 * Indexed by atom type: entry 0 is read for type 0, entry 1 for type 1.
		 */
		double[] mass;
		double carbonConc = Double.NaN;
		
		/**
		 * Reduced integer axis directions; any one may be left out of the file and is then filled
		 * in by checkAxis.
		 */
		int[] x_axis_int = null;
		int[] y_axis_int = null;
		int[] z_axis_int = null;
		
		
		/**
		 * Keys match case-insensitively, and a key given twice keeps its last value.
		 */
		public Parameters(File paramFile) throws IOException {
			// Holds only the result of the most recent checkAxis call, so after the last axis line
			// it reflects all axis lines together.
			boolean axisValid = false;
			LineNumberReader lnr = new LineNumberReader(new FileReader(paramFile));
			Pattern p = Pattern.compile("[ \t]+");
			String s = lnr.readLine();
			while(s!=null) {
				s = s.trim();
				//Skip empty lines and comments.
				if (s.length()==0||s.startsWith("#")) {
					s = lnr.readLine();
					continue;
				}
				//Lines might be ended by a comment too.
				if (s.contains("#")) s = s.split("#")[0]; 
				//Split line to check command and argument.
				String [] parts = p.split(s);
				// A percentage, compared in main against the percentage maxConc.
				if (parts[0].equalsIgnoreCase("carbonConc")) {
					carbonConc = Double.parseDouble(parts[1]);
				}
				if (parts[0].equalsIgnoreCase("new_x")) {
					// Needs the key plus three integers; extra tokens are ignored.
					if (parts.length>=4) {
						x_axis_int = new int[3];
						try {
							x_axis_int[0] = Integer.parseInt(parts[1]);
							x_axis_int[1] = Integer.parseInt(parts[2]);
							x_axis_int[2] = Integer.parseInt(parts[3]);
							// The reduction matters because main takes the repeat length from this
							// vector: (2,2,0) becomes (1,1,0), so the cell is not doubled.
							int gcd = gcd(x_axis_int);
							x_axis_int[0] /= gcd;
							x_axis_int[1] /= gcd;
							x_axis_int[2] /= gcd;
							// Validation runs after each axis line, so the order of the axis lines
							// in the file does not change the outcome.
							axisValid = checkAxis();
						} catch (NumberFormatException e) {
							System.out.println("No valid value for 'new_x', must be a vector of three integers");
							System.exit(1);
						}
					} else {
						System.out.println("No valid value for 'new_x', must be a vector of three integers");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("new_y")) {
					if (parts.length>=4) {
						y_axis_int = new int[3];
						try {
							y_axis_int[0] = Integer.parseInt(parts[1]);
							y_axis_int[1] = Integer.parseInt(parts[2]);
							y_axis_int[2] = Integer.parseInt(parts[3]);
							int gcd = gcd(y_axis_int);
							y_axis_int[0] /= gcd;
							y_axis_int[1] /= gcd;
							y_axis_int[2] /= gcd;
							axisValid = checkAxis();
						} catch (NumberFormatException e) {
							System.out.println("No valid value for 'new_y', must be a vector of three integers");
							System.exit(1);
						}
					} else {
						System.out.println("No valid value for 'new_y', must be a vector of three integers");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("new_z")) {
					if (parts.length>=4) {
						z_axis_int = new int[3];
						try {
							z_axis_int[0] = Integer.parseInt(parts[1]);
							z_axis_int[1] = Integer.parseInt(parts[2]);
							z_axis_int[2] = Integer.parseInt(parts[3]);
							int gcd = gcd(z_axis_int);
							z_axis_int[0] /= gcd;
							z_axis_int[1] /= gcd;
							z_axis_int[2] /= gcd;
							axisValid = checkAxis();
						} catch (NumberFormatException e) {
							System.out.println("No valid value for 'new_z', must be a vector of three integers");
							System.exit(1);
						}
					} else {
						System.out.println("No valid value for 'new_z', must be a vector of three integers");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("outfile") && parts.length>=2) {
					outFile = parts[1];
				}
				// A negative number is sent to the same catch block by throwing
				// NumberFormatException, so both cases print one message.
				if (parts[0].equalsIgnoreCase("startnr") && parts.length>=2) {
					try {
						startNr = Integer.parseInt(parts[1]);
						if (startNr<0) throw new NumberFormatException();
					} catch (NumberFormatException e) {
						System.out.println("No valid value for 'startNr', must be non negative");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("mass")) {
					// Every mass is multiplied by this fixed factor before storage, and main
					// writes the scaled value.
					double mass_scale = 0.00010365;
					if (parts.length>=2) {
						// One entry per token after the key; a "mass" line with no value leaves
						// the previous array, or null, in place.
						mass = new double[parts.length-1];
						try {
							for (int i=1;i<parts.length;i++) {
								mass[i-1] = Double.parseDouble(parts[i])*mass_scale;
							}
						} catch (NumberFormatException e) {
							System.out.println("Invalid value for 'mass' found");
							System.exit(1);
						}
					}
				}
				if (parts[0].equalsIgnoreCase("lattice_const")&&parts.length>=2) {
					try {
						lattConst = Double.parseDouble(parts[1]);
					} catch (NumberFormatException e) {
						System.out.println("Invalid value for 'lattice_const' found");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("box_x")&&parts.length>=2) {
					try {
						box_x = Double.parseDouble(parts[1]);
					} catch (NumberFormatException e) {
						System.out.println("Invalid value for 'box_x' found");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("box_y")&&parts.length>=2) {
					try {
						box_y = Double.parseDouble(parts[1]);
					} catch (NumberFormatException e) {
						System.out.println("Invalid value for 'box_y' found");
						System.exit(1);
					}
				}
				if (parts[0].equalsIgnoreCase("box_z")&&parts.length>=2) {
					try {
						box_z = Double.parseDouble(parts[1]);
					} catch (NumberFormatException e) {
						System.out.println("Invalid value for 'box_z' found");
						System.exit(1);
					}
				}
				// Only the value 1 switches a direction on; any other integer, such as the 2 in
				// "pbc 1 0 2", leaves it off.
				if (parts[0].equalsIgnoreCase("pbc")&&parts.length>=4) {
					pbc = new boolean[3];
					try {
						pbc[0] = Integer.parseInt(parts[1])==1;
						pbc[1] = Integer.parseInt(parts[2])==1;
						pbc[2] = Integer.parseInt(parts[3])==1;
					} catch (NumberFormatException e) {
						System.out.println("Invalid value for 'pbc' found");
						System.out.println("Must be a vector of three values for xyz-axis, 1: pbc active, 0: no pbc");
						System.exit(1);
					}
				}
				s = lnr.readLine();
			}
			// Required-value checks; the first missing one ends the program with its message.
			if (outFile==null) {
				System.out.println("Parameter 'outfile' not found");
				System.exit(1);
			}
			if (mass==null) {
				System.out.println("Parameter 'mass' not found");
				System.exit(1);
			}
			if (Double.isNaN(lattConst)) {
				System.out.println("Parameter 'lattice_const' not found");
				System.exit(1);
			}
			if (Double.isNaN(box_x)) {
				System.out.println("Parameter 'box_x' not found");
				System.exit(1);
			}
			if (Double.isNaN(box_y)) {
				System.out.println("Parameter 'box_y' not found");
				System.exit(1);
			}
			if (Double.isNaN(box_z)) {
				System.out.println("Parameter 'box_z' not found");
				System.exit(1);
			}
			if (pbc==null) {
				System.out.println("Parameter 'pbc' not found");
				System.exit(1);
			}
			if (Double.isNaN(carbonConc)) {
				System.out.println("Parameter 'carbonConc' not found");
				System.exit(1);
			}
			// Carbon atoms are written with type 1 and look up mass[1], so a second mass is needed
			// whenever carbon can be placed; with carbonConc 0 only mass[0] is read.
			if (carbonConc>0&&mass.length<2) {
				System.out.println("Invalid value for 'mass' found");
				System.exit(1);
			}
			// False when fewer than two axes were given, or when all three were.
			if (!axisValid) {
				System.out.println("Axis are invalid. 'new_x', 'new_y' and 'new_z' must be orthogonal");
				System.out.println("Two of the three parameters 'new_x', 'new_y' and 'new_z' are sufficient");
				System.exit(1);
			}
		}
		
		/**
		 * Rejects null axes. When exactly two axes are set, it tests them with the integer dot
		 * product and derives the third by a cross product in cyclic order (x×y, z×x, y×z), so the
		 * set stays right-handed. It returns true only in that case; with one or three axes set,
		 * no branch applies and it returns false.
		 */
		private boolean checkAxis() {
			if (x_axis_int!=null&&Math.abs(x_axis_int[0])+Math.abs(x_axis_int[1])+Math.abs(x_axis_int[2])==0) {
				System.out.println("Axis x is the null vector");
				System.exit(1);
			}
			if (y_axis_int!=null&&Math.abs(y_axis_int[0])+Math.abs(y_axis_int[1])+Math.abs(y_axis_int[2])==0) {
				System.out.println("Axis y is the null vector");
				System.exit(1);
			}
			if (z_axis_int!=null&&Math.abs(z_axis_int[0])+Math.abs(z_axis_int[1])+Math.abs(z_axis_int[2])==0) {
				System.out.println("Axis z is the null vector");
				System.exit(1);
			}
			if (x_axis_int!=null&&y_axis_int!=null&&z_axis_int==null) {
				if (x_axis_int[0]*y_axis_int[0]+x_axis_int[1]*y_axis_int[1]+x_axis_int[2]*y_axis_int[2]!=0) {
					System.out.println("Axis x and y are not othogonal");
					System.exit(1);
				} else {
					// For example, x (1,1,0) and y (-1,1,0) have dot product 0 and give (0,0,2),
					// which is reduced to (0,0,1).
					z_axis_int = crossProduct(x_axis_int, y_axis_int);
					int gcd = gcd(z_axis_int);
					z_axis_int[0] /= gcd;
					z_axis_int[1] /= gcd;
					z_axis_int[2] /= gcd;
					if (Math.abs(z_axis_int[0])+Math.abs(z_axis_int[1])+Math.abs(z_axis_int[2])==0) {
						System.out.println("Axis z is the null vector");
						System.exit(1);
					}
					return true;
				}
			} else if (x_axis_int!=null&&z_axis_int!=null&&y_axis_int==null) {
				if (x_axis_int[0]*z_axis_int[0]+x_axis_int[1]*z_axis_int[1]+x_axis_int[2]*z_axis_int[2]!=0) {
					System.out.println("Axis x and z are not othogonal");
					System.exit(1);
				} else {
					y_axis_int = crossProduct(z_axis_int, x_axis_int);
					int gcd = gcd(y_axis_int);
					y_axis_int[0] /= gcd;
					y_axis_int[1] /= gcd;
					y_axis_int[2] /= gcd;
					if (Math.abs(y_axis_int[0])+Math.abs(y_axis_int[1])+Math.abs(y_axis_int[2])==0) {
						System.out.println("Axis y is the null vector");
						System.exit(1);
					}
					return true;
				}
			} else if (y_axis_int!=null&&z_axis_int!=null&&x_axis_int==null) {
				if (y_axis_int[0]*z_axis_int[0]+y_axis_int[1]*z_axis_int[1]+y_axis_int[2]*z_axis_int[2]!=0) {
					System.out.println("Axis y and z are not othogonal");
					System.exit(1);
				} else {
					x_axis_int = crossProduct(y_axis_int, z_axis_int);
					int gcd = gcd(x_axis_int);
					x_axis_int[0] /= gcd;
					x_axis_int[1] /= gcd;
					x_axis_int[2] /= gcd;
					if (Math.abs(x_axis_int[0])+Math.abs(x_axis_int[1])+Math.abs(x_axis_int[2])==0) {
						System.out.println("Axis x is the null vector");
						System.exit(1);
					}
					return true;
				}
			}
			return false;
		}
		
	}
}
