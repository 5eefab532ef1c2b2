/*
 * Does the headless rendering jobs started from the command line: styled or upscaled image
 * batches, one video, and background removal. renderFiles resolves the input file or directory,
 * the style list, the target size and the output extension, waits for the render core, and then
 * writes one output per input and style. The per-type helpers copy command values into the shared
 * DesktopApp.settings and load the image into the shared DesktopApp.renderer before calling it.
 * The result then goes through applyPostProcessing. All three public jobs start the renderer and
 * then poll isCoreReady every 100 ms with no timeout.
 */
package com.welleria.desktopapp.cli;

import com.welleria.core.imaging.ImageOps;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.Settings;
import com.welleria.desktopapp.cli.command.AbstractCommand;
import com.welleria.desktopapp.cli.command.ArtFilterCommand;
import com.welleria.desktopapp.cli.command.ArtisticCommand;
import com.welleria.desktopapp.cli.command.RemoveBackgroundCommand;
import com.welleria.desktopapp.cli.command.RenderImageCommand;
import com.welleria.desktopapp.cli.command.RenderVideoCommand;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.FileNames;
import com.welleria.rendering.renderable.edge.BackgroundRemover;
import com.welleria.rendering.renderable.image.DAEImage;
import com.welleria.rendering.style.ArtFilter;
import com.welleria.rendering.style.ImageStyle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageRenderer {

	/**
	 * Input may be one file or a directory. With several inputs or styles, outputFile is treated as
	 * a directory and gets one file per input and style. A null resolution means no scaling.
	 */
	public static void renderFiles(RenderType type,String inputFile, String outputFile, String fileExtension, boolean originalColors, List<String> styleFiles, String resolution) throws Exception{
		// The renderer is started first; the code waits for it to be ready further down, before
		// the first render.
		DesktopApp.startRenderer();

		System.out.println("rendering...");
		// A null style list becomes an empty, modifiable list, so the super-resolution placeholder
		// can be added later.
		if(styleFiles==null)
			styleFiles = new ArrayList<>();
		File inputPath = new File(inputFile).getAbsoluteFile();
		File outputPath = new File(outputFile);
		if(!inputPath.exists())
			throw new Exception("input is no valid Imagefile!");
		// getAbsoluteFile gives a relative output name like "out.png" a real parent to create.
		outputPath.getAbsoluteFile().getParentFile().mkdirs();

		ArrayList<File> inputs = new ArrayList<>();

		// Every directory entry is queued without recursion, including non-images. The catch
		// around each input's processing turns load failures into a skip message.
		if(inputPath.isDirectory()){
			System.out.println("INPUT FILES:");
			for(File f:inputPath.listFiles()) {
				inputs.add(f);
				System.out.println(f);
			}
		}
		else
			inputs.add(inputPath);

		// 0 means no scaling; see the check before ImageOps.resize.
		int maxImageSize = 0;
		if(resolution!=null){
			// The match ignores case, so "HD" picks SOURCE_SCALE_VALUES[2]. Any unknown name is
			// reported and falls back to "original", index 5.
			switch (resolution.toLowerCase()){
				case "preview": maxImageSize = Settings.SOURCE_SCALE_VALUES[0]; break;
				case "sd": maxImageSize = Settings.SOURCE_SCALE_VALUES[1]; break;
				case "hd": maxImageSize = Settings.SOURCE_SCALE_VALUES[2]; break;
				case "fullhd": maxImageSize = Settings.SOURCE_SCALE_VALUES[3]; break;
				case "ultrahd": maxImageSize = Settings.SOURCE_SCALE_VALUES[4]; break;
				case "original": maxImageSize = Settings.SOURCE_SCALE_VALUES[5]; break;
				default:
					System.out.println("unknown resolution! ("+resolution+")\nAvailable: preview, sd, hd, fullhd, ultrahd, original");
					resolution = "original";
					maxImageSize = Settings.SOURCE_SCALE_VALUES[5];
					break;
			}
			System.out.println("scaling to "+resolution+"!");
		}
		// when the extension is not a known one, each output takes the extension of its source image
		boolean validExt = FileNames.hasKnownExtension(fileExtension);
		// An explicit but unknown extension only prints a warning; validExt stays false, so each
		// output later takes its extension from its own input.
		if(fileExtension!=null){
			if(!validExt) {
				String hint = "Unknown image extension! Currently supported: [";
				for(String s:FileNames.EXTENSIONS){
					hint+=s+", ";
				}
				hint +="]\nDefaulting to '.png'! if none is given by source image";
				System.out.println(hint);
			}
		}
		else {
			// With no extension and exactly one input, the extension comes from the output file
			// name, with "png" as the default. Setting validExt stops the per-input override
			// below.
			if(inputs.size()==1) {
				fileExtension = FileNames.withDefaultExtension(outputFile,"png");
				validExt = true;
			}
		}
		switch (type){
			case superResolutionAI:
				// super resolution needs no style; one placeholder entry runs the render loop once per input
				styleFiles.add("dummy");
				break;
			case abstractAI:
			case vincentAI:
			case artisticAI:
				// Only the first entry is inspected. A directory is replaced by all its entries.
				// Otherwise any extra entries are dropped and the first is kept as an absolute
				// path; a single file entry stays as given. For example, styles [a.jpg, b.jpg]
				// with 3 inputs give 3 renders.
				File styleFile = new File(styleFiles.get(0));
				if(styleFile.isDirectory()){
					styleFiles.clear();
					System.out.println("Styles:");
					for(File f:styleFile.listFiles()) {
						styleFiles.add(f.getAbsolutePath());
						System.out.println(f.getAbsolutePath());
					}
				}else if(styleFiles.size()>1){
					styleFiles.clear();
					styleFiles.add(styleFile.getAbsolutePath());
				}
				break;
			// Art filters keep every given title, so each title is rendered against each input.
			default:
				if(styleFiles.size()>1) {
					System.out.println("Styles:");
					for (String s : styleFiles)
						System.out.println(s);
				}
				break;
		}
		System.out.println("waiting for core...");
		while(!DesktopApp.renderer.isCoreReady())
			DesktopUtils.sleep(100);
		System.out.println("core initialized!");
		// i is the 1-based progress counter. It only advances after a write, so skipped styles do
		// not count. totalRenderings is the planned count; for example, 2 inputs and 3 styles give
		// 6.
		int i=1;
		int totalRenderings = styleFiles.size()*inputs.size();


		for (File curInput:inputs) {
			BufferedImage rendered;
			// Without a usable extension, each output reuses its own input's extension, with "png"
			// as the default.
			if(!validExt)
				fileExtension = FileNames.withDefaultExtension(curInput.getName(),"png");
			try {
				BufferedImage img = DesktopUtils.convertImage(ImageIO.read(curInput));
				// maxImageSize is above 0 only when a resolution was given.
				if (maxImageSize > 0) {
					img = ImageOps.resize(img,maxImageSize);
				}
				for (String styleFile : styleFiles) {
					rendered = null;
					switch (type) {
						case artstyleAI:
							System.out.println("starting to render " + curInput.getName()+ " with "+styleFile+" ("+i+" of "+totalRenderings+")");
							rendered = renderArtFilter(img, styleFile, originalColors);
							break;
						case abstractAI:
						case vincentAI:
						case artisticAI:
							System.out.println("starting to render " + curInput.getName()+ " with "+new File(styleFile).getName()+" ("+i+" of "+totalRenderings+")");
							// The model is requested before every style render of these three
							// types.
							DesktopApp.styleManager.downloadModel(type, false);
							try {
								rendered = renderStyleFile(img, new File(styleFile), type, originalColors);
							}catch (Exception e){
								e.printStackTrace();
								System.err.println("Could not render image with this style... skipping");
								// continue skips both the write and the counter increment for this
								// style.
								continue;
							}
							break;
						case superResolutionAI:
							System.out.println("starting to render " + curInput.getName() + " with Superresolution"+" ("+i+" of "+totalRenderings+")");
							rendered = renderSuperResolution(img,styleFile);
							break;
					}
					// A single render writes straight to outputPath as a file. Otherwise
					// outputPath is treated as a directory, and names are built by
					// buildOutputPath.
					if(totalRenderings==1){
						ImageIO.write(rendered, fileExtension, outputPath);
					}else {
						// With several inputs or styles the output must not be an existing file.
						if (outputPath.isFile()){
							// This exception is not caught by the per-input catch below, so it
							// ends the whole batch and reaches CommandLine.
							throw new Exception("Please specify an output directory for multiple inputs!");
						}
						outputPath.mkdirs();
						ImageIO.write(rendered, fileExtension, new File(buildOutputPath(type,curInput, outputPath, fileExtension, styleFile)));
					}
					System.out.println("finished!");
					i++;
				}
			} catch (IOException | NullPointerException e) {
				System.out.println("Could not load File \"" + curInput.getName() + "\"... skipping");
			}
		}
	}

	/**
	 * Chunk sizes of 128 or less leave the current setting unchanged; larger values are capped at
	 * 2048. For example, 100 keeps the setting, 512 sets 512 and 4096 sets 2048. The image is then
	 * loaded into the shared renderer.
	 */
	private static void prepareCore(BufferedImage image, int chunkSize, float bokeh){
		if(chunkSize>128)
			DesktopApp.settings.chunkSize = chunkSize>2048?2048:chunkSize;
		DAEImage d = new DAEImage();
		d.setOpacity(bokeh);
		DesktopApp.renderer.loadImage(image);
	}

	/**
	 * Weights arrive as percentages and are stored as fractions, so 75 becomes 0.75. They stay in
	 * the shared settings for any later render in the same run.
	 */
	private static void prepareAbstractStyle(BufferedImage image, int chunkSize, float bokeh, float styleWeight){
		prepareCore(image,chunkSize,bokeh);
		DesktopApp.settings.abstractStyleWeight = styleWeight/100;
	}
	private static void prepareVincentStyle(BufferedImage image, int chunkSize, float bokeh, float styleWeight){
		prepareCore(image,chunkSize,bokeh);
		DesktopApp.settings.vincentStyleWeight = styleWeight/100;
	}
	private static void prepareArtisticStyle(BufferedImage image, int chunkSize, float bokeh, float styleWeight, float contentWeight, int epochs){
		prepareCore(image,chunkSize,bokeh);
		DesktopApp.settings.artisticStyleWeight = styleWeight/100;
		DesktopApp.settings.artisticContentWeight = contentWeight/100;
		DesktopApp.settings.artisticStyleEpochs = epochs;
	}
	/**
	 * Order: original colours, then intensity mix, then bokeh. Example: intensity 40 mixes at 0.4. A
	 * value of 0 skips that step.
	 */
	private static BufferedImage applyPostProcessing(BufferedImage content, BufferedImage styled,float intensity,float bokeh, boolean originalColors){
		if(originalColors)
			styled = DesktopApp.renderer.getImageProcessor().keepOriginalColors(content,styled);
		if(intensity>0)
			styled = ImageOps.blend(content,styled,intensity/100f);
		// The bokeh mask is the renderer's current preview image, which is the one prepareCore
		// loaded for this render.
		if(bokeh>0)
			styled = BackgroundRemover.blendWithMask(styled, DesktopApp.renderer.getImage().getPreviewImage(), bokeh);
		return styled;
	}

	private static BufferedImage renderArtFilter(BufferedImage image, String styleFile,boolean originalColors) throws Exception{
		prepareCore(image,ArtFilterCommand.chunkSize,ArtFilterCommand.bokeh);
		System.out.println("loading style...");
		// Art filters are found by title, with surrounding spaces trimmed, not by file path.
		ArtFilter style = DesktopApp.styleManager.findArtFilterByTitle(styleFile.trim());
		// Waits until the filter reports it is loaded, with no timeout; a failed download ends it.
		while(!style.updated() && !style.downloadExceptionhappened())
			DesktopUtils.sleep(100);
		// A failed download is rethrown and leaves renderFiles, ending the batch.
		if(style.downloadExceptionhappened())
			throw style.getDownloadException();
		System.out.println("style loaded...");
		return applyPostProcessing(image,DesktopApp.renderer.render(style,null),ArtFilterCommand.intensity,ArtFilterCommand.bokeh,originalColors);
	}

	/**
	 * Any exception here, including an invalid style path, is caught in renderFiles, which skips
	 * only this style.
	 */
	private static BufferedImage renderStyleFile(BufferedImage image, File styleFile, RenderType type,boolean originalColors) throws Exception{
	// Both stay 0 for other types, so only the original colours step can apply.
	float intensity=0;
	float bokeh=0;
		switch (type){
			case abstractAI:
				bokeh = AbstractCommand.bokeh;
				intensity = AbstractCommand.intensity;
				prepareAbstractStyle(image,AbstractCommand.chunkSize,bokeh,AbstractCommand.styleWeight);break;
			case vincentAI:
				bokeh = RenderImageCommand.bokeh;
				intensity = RenderImageCommand.intensity;
				prepareVincentStyle(image,RenderImageCommand.chunkSize,bokeh,RenderImageCommand.styleWeight);break;
			case artisticAI:
				bokeh = ArtisticCommand.bokeh;
				intensity = ArtisticCommand.intensity;
				prepareArtisticStyle(image,ArtisticCommand.chunkSize,bokeh,ArtisticCommand.styleWeight,ArtisticCommand.contentWeight,ArtisticCommand.epochs);break;
		}

		System.out.println("loading style...");
		ImageStyle s = new ImageStyle(styleFile);

		if(!s.isValid())
			throw new Exception("Style image path not valid!");
		System.out.println("style loaded...");

		System.out.println("starting AI...");

		// The style's own settings were applied by the prepare call above, which also loaded the
		// content image.
		BufferedImage img = DesktopApp.renderer.render(s,null);

		System.out.println("Image processed!");
		return applyPostProcessing(image,img,intensity, bokeh,originalColors);
	}

	/**
	 * styleFile is the placeholder entry and is not used. The default chunk size is passed, so an
	 * override left by an earlier render is reset only if the default is above 128.
	 */
	private static BufferedImage renderSuperResolution(BufferedImage image, String styleFile){
		prepareCore(image,DesktopApp.defaultSettings.chunkSize,0);
		System.out.println("loading style...");
		DesktopApp.styleManager.downloadModel(RenderType.superResolutionAI,false);
		System.out.println("style loaded...");
		return DesktopApp.renderer.superResolution(image);
	}

	/**
	 * Renders one video with one art filter named by RenderVideoCommand.styleName, and forces the
	 * artstyleAI renderer. The video is prepared before the wait for the core.
	 */
	public static void renderVideo() throws Exception {
		DesktopApp.startRenderer();
		System.out.println("rendering...");
		System.out.println("input: "+RenderVideoCommand.input);
		System.out.println("output: "+RenderVideoCommand.output);

		File inputPath = new File(stripLeadingSeparators(RenderVideoCommand.input)).getAbsoluteFile();
		File outputPath = new File(stripLeadingSeparators(RenderVideoCommand.output));
		if(!inputPath.exists())
			throw new Exception("input is no valid Video file!");
		outputPath.getAbsoluteFile().getParentFile().mkdirs();
		String styleFile = RenderVideoCommand.styleName;
		DesktopApp.settings.chosenRenderer = RenderType.artstyleAI;
		DesktopApp.renderer.prepareVideo(inputPath, true);
		System.out.println("initializing core...");
		while(!DesktopApp.renderer.isCoreReady())
			DesktopUtils.sleep(100);
		System.out.println("core initialized!");
		System.out.println("loading style...");
		ArtFilter s = DesktopApp.styleManager.findArtFilterByTitle(styleFile);
		while(!s.updated() && !s.downloadExceptionhappened())
			DesktopUtils.sleep(100);
		if(s.downloadExceptionhappened())
			throw s.getDownloadException();
		System.out.println("style loaded...");
		// The same 128/2048 clamp as prepareCore is applied here, but the value is read from
		// ArtFilterCommand.chunkSize.
		if(ArtFilterCommand.chunkSize>128)
			DesktopApp.settings.chunkSize = ArtFilterCommand.chunkSize>2048?2048:ArtFilterCommand.chunkSize;
		System.out.println("Rendering video...");
		DesktopApp.renderer.getVideoRenderer().applyStyle(s);
		System.out.println("Video rendered!");
		System.out.println("Saving...");
		DesktopApp.renderer.getVideoRenderer().saveTo(outputPath);
		System.out.println("finished!");
	}

	/**
	 * Cuts the foreground out of one image and always writes a PNG, so transparency is kept.
	 */
	public static void removeBackground() throws Exception{
		DesktopApp.startRenderer();
		System.out.println("rendering...");
		String inputFile = stripLeadingSeparators(RemoveBackgroundCommand.input);
		File inputPath = new File(inputFile).getAbsoluteFile();
		File outputPath = new File(stripLeadingSeparators(RemoveBackgroundCommand.output));
		if(!inputPath.exists())
			throw new Exception("input is no valid Imagefile!");
		outputPath.getAbsoluteFile().getParentFile().mkdirs();
		BufferedImage img = DesktopUtils.convertImage(ImageIO.read(inputPath));

		System.out.println("initializing core...");
		while(!DesktopApp.renderer.isCoreReady())
			DesktopUtils.sleep(100);
		System.out.println("core initialized!");
		// The extension is the text after the last dot, in lower case. A name without a dot yields
		// the whole name: "result" is not "png", so the file becomes "result.png". "photo.jpg"
		// becomes "photo.jpg.png".
		String extension = outputPath.getName().substring(outputPath.getName().lastIndexOf(".")+1).toLowerCase();
		if(!extension.equals("png")) {
			extension = "png";
			outputPath = new File(outputPath.getAbsolutePath() + ".png");
			System.out.println("using .png encoding to keep transparency!");
		}
		System.out.println("starting Segmentation");
		DAEImage d = new DAEImage();
		d.setOpacity(1337);
		DesktopApp.renderer.loadImage(img);

		System.out.println("removing Background");
		// The renderer's preview image, produced by loading img, serves as the mask over the
		// original image.
		BufferedImage result = BackgroundRemover.applyMask(DesktopApp.renderer.getImage().getOriginalImage(),DesktopApp.renderer.getImage().getPreviewImage());
		ImageIO.write(result,extension,outputPath);
		System.out.println("finished!");
	}

	/**
	 * The base name is the input name up to its first dot. For example, input "cat.photo.jpg" with
	 * extension "png" gives "cat_sr.png" for super resolution, and "cat_wave.png" with style file
	 * "/s/wave.jpg". An art filter titled "Sketch" gives "cat_Sketch.png".
	 */
	private static String buildOutputPath(RenderType type, File input,File output, String extension, String style){
		switch (type){
			case superResolutionAI: return output.getAbsolutePath()+File.separator+input.getName().substring(0,input.getName().indexOf("."))+"_sr"+"."+extension;
			case abstractAI:
			case vincentAI:
			case artisticAI: return output.getAbsolutePath()+File.separator+input.getName().substring(0,input.getName().indexOf("."))
					+"_"+new File(style).getName().substring(0,new File(style).getName().indexOf("."))+"."+extension;
			case artstyleAI: return output.getAbsolutePath()+File.separator+input.getName().substring(0,input.getName().indexOf("."))
					+"_"+style+"."+extension;
		}
		return null;
	}

	/**
	 * replaceFirst takes a regex, and "." matches any character, but the loop only runs while the
	 * text starts with a dot, so each pass removes one leading dot. For example, "./out/a.png"
	 * becomes "/out/a.png", then "out/a.png". An absolute "/tmp/x" becomes "tmp/x", which resolves
	 * against the working directory.
	 */
	public static String stripLeadingSeparators(String filePath){
		String result=filePath;
		while(result.startsWith(".")){
			result = result.replaceFirst(".","");
		}
		while(result.startsWith("/")){
			result = result.replaceFirst("/","");
		}
		return result;
	}
}
