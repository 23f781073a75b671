import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every folder under the source folder into a ResourceBar file of the same name
 * in the target folder. Its *.txt files, by name, become the strings (UTF-8, one trailing line
 * break dropped) and its *.png files, by name, the blobs.
 */
public class BarPacker {
	public static void main(String[] args) throws Exception {
		File out = new File(args[1]);
		out.mkdirs();
		for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
			File[] strings = dir.listFiles((d, n) -> n.endsWith(".txt"));
			File[] blobs = dir.listFiles((d, n) -> n.endsWith(".png"));
			// listFiles gives no set order. Sorting by name fixes the index each file gets in the
			// bar.
			Arrays.sort(strings);
			Arrays.sort(blobs);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ByteArrayOutputStream table = new ByteArrayOutputStream();
			DataOutputStream header = new DataOutputStream(table);
			header.writeInt(strings.length);
			header.writeInt(blobs.length);
			// The table holds two counts (8 bytes) and an offset and length pair (8 bytes) per
			// entry, so data starts after it. With 2 strings and 1 blob it starts at 8 + 8 * 3 =
			// 32.
			int offset = 8 + 8 * (strings.length + blobs.length);
			// Strings take the first entries and blobs follow, matching the two counts written
			// above.
			for (File f : concat(strings, blobs)) {
				byte[] bytes = Files.readAllBytes(f.toPath());
				if (f.getName().endsWith(".txt")) {
					String text = new String(bytes, "UTF-8");
					// Only one "\n" is dropped, so a "\r\n" ending keeps its "\r".
					bytes = (text.endsWith("\n") ? text.substring(0, text.length() - 1) : text).getBytes("UTF-8");
				}
				header.writeInt(offset + data.size());
				header.writeInt(bytes.length);
				data.write(bytes);
			}
			try (FileOutputStream file = new FileOutputStream(new File(out, dir.getName() + ".bar"))) {
				table.writeTo(file);
				data.writeTo(file);
			}
		}
	}

	static File[] concat(File[] a, File[] b) {
		File[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
