/*
 * Stand-in for the PDF-to-TIFF converter's installer (install_es_pdf2tiff.jar, outside code that
 * the printer driver installer runs as `java -jar install_es_pdf2tiff.jar <app>/Contents/Resources/Java`).
 * It installs a converter script, pdf2tiff, into that folder; the script converts a PDF into a
 * multi-page TIFF with Ghostscript (`pdf2tiff in.pdf out.tif`).
 *
 * Built into src/main/resources/native/macosx/printer/install_es_pdf2tiff.jar by stubs/make-mac-resources.sh.
 */

import java.io.File;
import java.nio.file.Files;

public class InstallPdf2Tiff
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: java -jar install_es_pdf2tiff.jar <folder>");
			System.exit(1);
		}
		File dir = new File(args[0]);
		dir.mkdirs();
		File script = new File(dir, "pdf2tiff");
		Files.writeString(script.toPath(), "#!/bin/sh\nexec gs -q -dNOPAUSE -dBATCH -sDEVICE=tiff24nc -sOutputFile=\"$2\" \"$1\"\n");
		script.setExecutable(true, false);
		System.out.println("Installed " + script);
	}
}
