/*
 * Turns the process arguments into run settings and then either does one command-line job or tells
 * the caller to open the GUI. parseArguments builds a JCommander parser over the static option
 * fields here and over one object per subcommand, and records which subcommand name was given.
 * executeCommand then reads that name and the static fields of the command classes, runs the first
 * matching action, and returns whether the GUI should start. parseArguments must run first,
 * because the parser and parsedCommand are only assigned there.
 */
package com.welleria.desktopapp.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.MissingCommandException;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.cli.command.AbstractCommand;
import com.welleria.desktopapp.cli.command.ActivateCommand;
import com.welleria.desktopapp.cli.command.ArtFilterCommand;
import com.welleria.desktopapp.cli.command.ArtisticCommand;
import com.welleria.desktopapp.cli.command.GenerateCommand;
import com.welleria.desktopapp.cli.command.ListArtFiltersCommand;
import com.welleria.desktopapp.cli.command.ListGeneratorsCommand;
import com.welleria.desktopapp.cli.command.RemoveBackgroundCommand;
import com.welleria.desktopapp.cli.command.RenderImageCommand;
import com.welleria.desktopapp.cli.command.RenderVideoCommand;
import com.welleria.desktopapp.cli.command.UpscaleCommand;
import com.welleria.desktopapp.util.ConsoleUtil;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {

	@Parameter
	private static List<String> mainParameters = new ArrayList<>();

	@Parameter(names = "-no-menu", description = "Disable Menubar", hidden = true)
	public static boolean noMenu = false;

	@Parameter(names = "-force-mirror", description = "Force and disable mirror option", hidden = true)
	public static boolean forceMirror = false;

	/**
	 * With help = true, JCommander skips its checks for required parameters when this flag is
	 * present, so "-help" works on its own.
	 */
	@Parameter(names = "-help", help = true)
	public static boolean showHelp = false;

	@Parameter(names = "-version", help = true)
	public static boolean showVersion = false;

	@Parameter(names = "-verbose", description = "Print logs to the command line")
	public static boolean verbose = false;

	/**
	 * Holds the subcommand name JCommander matched, or null when none was given; getRenderType and
	 * executeCommand branch on it.
	 */
	public static String parsedCommand;

	private static JCommander commander;

	/**
	 * Each command object is registered under a name below. executeCommand and ImageRenderer read
	 * the parsed values through static fields of these classes, such as AbstractCommand.input. The
	 * field names do not always match their registered names: vincentCommand serves "vincent" and
	 * licenseCommand serves "license".
	 */
	private static ArtFilterCommand artFilterCommand = new ArtFilterCommand();
	private static AbstractCommand abstractCommand = new AbstractCommand();
	private static RenderImageCommand vincentCommand = new RenderImageCommand();
	private static ArtisticCommand artisticCommand = new ArtisticCommand();
	private static UpscaleCommand superResolutionCommand = new UpscaleCommand();

	private static ActivateCommand licenseCommand = new ActivateCommand();

	private static ListArtFiltersCommand listStylesCommand = new ListArtFiltersCommand();
	private static ListGeneratorsCommand listGenerativeCommand = new ListGeneratorsCommand();
	private static RenderVideoCommand videoCommand = new RenderVideoCommand();
	private static RemoveBackgroundCommand removeBackgroundCommand = new RemoveBackgroundCommand();
	private static GenerateCommand generateCommand = new GenerateCommand();


	public static final String LICENSE_COMMAND = "license";
	public static final String SUPERRESOLUTION_COMMAND = "superresolution";
	public static final String ARTFILTER_COMMAND = "artfilter";
	public static final String ABSTRACT_COMMAND = "abstract";
	public static final String VINCENT_COMMAND = "vincent";
	public static final String ARTISTIC_COMMAND = "artistic";
	public static final String LISTSTYLES_COMMAND = "liststyles";
	public static final String VIDEO_COMMAND = "video";
	public static final String REMOVEBACKGROUND_COMMAND = "removebackground";
	public static final String GENERATE_COMMAND = "generate";
	public static final String LISTGENERATIVE_COMMAND = "listgenerative";

	public static void  parseArguments(String[] args){

		// The instance is only a carrier for JCommander, which fills the annotated static fields
		// above through it.
		CommandLine cli = new CommandLine();

		commander = JCommander.newBuilder()
				.programName("")
				.addObject(cli)
				.addCommand(ARTFILTER_COMMAND, artFilterCommand)
				.addCommand(ABSTRACT_COMMAND, abstractCommand)
				.addCommand(VINCENT_COMMAND, vincentCommand)
				.addCommand(ARTISTIC_COMMAND, artisticCommand)
				.addCommand(SUPERRESOLUTION_COMMAND, superResolutionCommand)
				.addCommand(LICENSE_COMMAND, licenseCommand)
				.addCommand(LISTSTYLES_COMMAND, listStylesCommand)
				.addCommand(VIDEO_COMMAND, videoCommand)
				.addCommand(REMOVEBACKGROUND_COMMAND, removeBackgroundCommand)
				.addCommand(GENERATE_COMMAND, generateCommand)
				.addCommand(LISTGENERATIVE_COMMAND, listGenerativeCommand)
				.build();
		// MissingCommandException is a subclass of ParameterException, so it has to be caught
		// first to get its own handling.
		try{
			commander.parse(args);
		}catch (MissingCommandException e){
			// An unknown subcommand is fatal only in headless mode. With a GUI, the error is
			// ignored and execution continues to getParsedCommand.
			if(DesktopApp.headless) {
				ConsoleUtil.clearConsole();
				System.err.println("Unknown Command:");
				for(String arg:args)
					System.err.print(arg+" ");
				System.err.println("\n\nFor a List of available Commands try \"WelleRia.exe help\" or Visit our Forums for a Guide.");
				System.exit(1);
			}
		}
		catch(ParameterException e){
			ConsoleUtil.clearConsole();
			System.out.println(e.getMessage());
			System.out.println("For a help use \"WelleRia.exe help\" or visit our Forums for a Guide.");
			System.exit(1);
		}

		parsedCommand = commander.getParsedCommand();
		// Console output is kept for "-verbose" or for a GUI run; a plain headless run clears the
		// console instead.
		if(verbose ||!DesktopApp.headless)
			System.out.println("verbosing output!");
		else
			ConsoleUtil.clearConsole();

	}

	/** Checks for Commands to execute
	 * @return if GUI should launch
	 */
	public static boolean executeCommand(){
		// The order of the checks sets precedence. For example, "-help artfilter" prints usage and
		// renders nothing, because help is checked before rendering. "-help liststyles" still
		// lists the styles, because the list checks come first.
		if (showVersion) {
			System.out.println("Deep Art Effects v. "+DesktopApp.version);
			return false;
		}
		if(LISTSTYLES_COMMAND.equals(parsedCommand)){
			ListArtFiltersCommand.listArtFilters();
			return false;
		}
		if(LISTGENERATIVE_COMMAND.equals(parsedCommand)){
			ListGeneratorsCommand.listGenerators();
			return false;
		}
		if (showHelp) {
			commander.usage();
			return false;
		}
		// Settings are saved whether validation succeeded or not, after printing the validator's
		// answer and the resulting license state.
		if(LICENSE_COMMAND.equals(parsedCommand)){
			System.out.println("checking key: "+ ActivateCommand.productKey);
			System.out.println("answer: "+ DesktopApp.licenseManager.validateLicense(ActivateCommand.productKey));
			System.out.println(DesktopApp.licenseManager.isLicenseActive()?"sucessfull registered your copy!":"failed to register your copy...");
			DesktopApp.saveSettings();
			return false;
		}
		// getRenderType returns a type only for the five image-rendering subcommands. Each of
		// those first requires an active license.
		if(getRenderType()!=null){
			if(!DesktopApp.licenseManager.isLicenseActive())
				return printUnregisteredNotice();
			try {
				// chosenRenderer is set before rendering, so the shared settings reflect the
				// subcommand being run.
				DesktopApp.settings.chosenRenderer = getRenderType();
				switch (getRenderType()){
					case abstractAI:
						ImageRenderer.renderFiles(RenderType.abstractAI, AbstractCommand.input, AbstractCommand.output, AbstractCommand.extension, AbstractCommand.originalColors, AbstractCommand.styleNames, AbstractCommand.resolution);
						break;
					case vincentAI:
						ImageRenderer.renderFiles(RenderType.vincentAI, RenderImageCommand.input, RenderImageCommand.output, RenderImageCommand.extension, RenderImageCommand.originalColors, RenderImageCommand.styleNames, RenderImageCommand.resolution);
						break;
					case superResolutionAI:
						// Super resolution has no extension, original colours, styles or resolution.
						// renderFiles fills in its own defaults for the nulls.
						ImageRenderer.renderFiles(RenderType.superResolutionAI, UpscaleCommand.input, UpscaleCommand.output, null, false, null, null);
						break;
					case artstyleAI:
						ImageRenderer.renderFiles(RenderType.artstyleAI, ArtFilterCommand.input, ArtFilterCommand.output, ArtFilterCommand.extension, ArtFilterCommand.originalColors, ArtFilterCommand.styleNames, ArtFilterCommand.resolution);
						break;
					case artisticAI:
						ImageRenderer.renderFiles(RenderType.artisticAI, ArtisticCommand.input, ArtisticCommand.output, ArtisticCommand.extension, ArtisticCommand.originalColors, ArtisticCommand.styleNames, ArtisticCommand.resolution);
						break;
				}
			}catch(Exception e){
				System.err.println(e.getMessage());
				System.out.println("For a help use \"WelleRia.exe help\" or visit our Forums for a Guide.");
			}
			return false;
		}
		if (GENERATE_COMMAND.equals(parsedCommand)){
			GenerateCommand.generate();
			return false;
		}
		if(REMOVEBACKGROUND_COMMAND.equals(parsedCommand)){
			if(!DesktopApp.licenseManager.isLicenseActive())
				return printUnregisteredNotice();
			try {
				ImageRenderer.removeBackground();
			}catch(Exception e){
				System.err.println(e.getMessage());
				System.out.println("For a help use \"WelleRia.exe help\" or visit our Forums for a Guide.");
			}
			return false;
		}
		if (VIDEO_COMMAND.equals(parsedCommand)) {
			if(!DesktopApp.licenseManager.isLicenseActive())
				return printUnregisteredNotice();
			try {
				ImageRenderer.renderVideo();
			}catch(Exception e){
				// Unlike the image paths, a video failure prints the full stack trace.
				e.printStackTrace();
				System.out.println("For a help use \"WelleRia.exe help\" or visit our Forums for a Guide.");
			}
			return false;
		}
		// When nothing matched, a headless run prints usage and returns false. Otherwise the
		// method returns true, meaning launch the GUI.
		if(DesktopApp.headless){
			commander.usage();
		}
		return !DesktopApp.headless;
	}

	/**
	 * Maps the five rendering subcommand names to their RenderType. Any other name, or no
	 * subcommand at all, gives null.
	 */
	private static RenderType getRenderType(){
		if(parsedCommand!=null) {
			if (parsedCommand.equals(ARTFILTER_COMMAND))
				return RenderType.artstyleAI;
			if (parsedCommand.equals(ABSTRACT_COMMAND))
				return RenderType.abstractAI;
			if (parsedCommand.equals(VINCENT_COMMAND))
				return RenderType.vincentAI;
			if (parsedCommand.equals(ARTISTIC_COMMAND))
				return RenderType.artisticAI;
			if (parsedCommand.equals(SUPERRESOLUTION_COMMAND))
				return RenderType.superResolutionAI;
		}
		return null;
	}

	/**
	 * Expects a subcommand to have been parsed, since parsedCommand is dereferenced without a null
	 * check.
	 */
	public static boolean isParsedCommand(String command){
		return parsedCommand.equals(command);
	}

	/**
	 * Prints usage for the "license" subcommand only, and returns false so callers can return its
	 * result directly and keep the GUI closed.
	 */
	private static boolean printUnregisteredNotice(){

		System.out.println("This Software is not yet registered. Please register your WelleRia version.");
		commander.usage(LICENSE_COMMAND);
		return false;
	}
}
