package com.prirarix.riip.tests;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

import com.prirarix.riip.plugin.tool.service.Builder;

/**
 * Packs an inspection plug-in source tree (a folder with src/, e.g. stubs/sample-plugin) into
 * &lt;id&gt;_v&lt;N&gt;.plug with the program's own Builder. Builder writes into &lt;project&gt;/output, so the
 * tree is packed from a copy and stays untouched.
 *
 * <pre>BuildPlugin &lt;plug-in source folder&gt; &lt;output folder&gt;</pre>
 */
public class BuildPlugin {

	/** @return the .plug file in outputDir */
	public static File build(File sourceProjectDir, File outputDir) throws Exception {
		// Builder.build is handed a fresh temporary project holding only a copy of src/, so any
		// output/ already in the source tree is neither counted nor overwritten.
		outputDir.mkdirs();
		File projectDir = Files.createTempDirectory("plugin-project").toFile();
		try {
			FileUtils.copyDirectory(new File(sourceProjectDir, "src"), new File(projectDir, "src"));
			Builder.build(projectDir);
			File[] plugs = new File(projectDir, "output").listFiles((dir, name) -> name.endsWith(".plug"));
			// Exactly one .plug is accepted; listFiles returns null when output/ was never made,
			// and several files would leave the choice open.
			if (plugs == null || plugs.length != 1) {
				throw new IllegalStateException("Builder made no .plug from " + sourceProjectDir);
			}
			File plug = new File(outputDir, plugs[0].getName());
			FileUtils.copyFile(plugs[0], plug);
			return plug;
		} finally {
			// Runs even when Builder throws; the returned copy lives in outputDir, so it outlives
			// the temporary project.
			FileUtils.deleteDirectory(projectDir);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: BuildPlugin <plug-in source folder> <output folder>");
			// Exit code 2 for a wrong argument count, before anything is built.
			System.exit(2);
		}
		System.out.println(build(new File(args[0]), new File(args[1])).getAbsolutePath());
	}
}
