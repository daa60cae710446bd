/*
 * Applet that runs a cellular automaton on a worker thread, feeds chosen cell bits into an Engine
 * each generation, and wraps the grid display in AWT menus, buttons and status labels. start()
 * must run first: it sizes the Automaton grid, builds the engine, the controls and a 32-slot
 * command array, seeds the cells and only then starts the worker. AWT listeners mostly turn user
 * actions into numbered commands through queueCommand, and the worker's run loop drains them
 * between generations in processCommands, so grid edits and mode changes happen on the same thread
 * as stepping and painting. All state is static and shared between the event thread and the
 * worker. Drawing uses half-cell coordinates, where each grid cell holds four sub-cells in bits 0
 * to 3 of its int.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ImageProducer;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Diffusion - cellular automata-based diffusion.
 */
public class R2D extends Applet implements ActionListener, ItemListener, Runnable
{
	// Automaton modes: 0 Q*Bert, 1 Margolus, 2 Star of David, 3 Wolfram, 4 Triumphant

	// abstract variables
	public static 		Engine				engine = null;					// random number generator/feedback pattern
	/**
	 * Filled once in start() with 32 reusable Command objects; queueCommand overwrites their
	 * fields rather than allocating, so the queue never grows past 32 entries.
	 */
	public static 		Command 			commands[] = null;				// command buffer
	
	/**
	 * Set to 1 only by command 9 in processCommands; the run loop checks it once per pass and
	 * exits when it is nonzero.
	 */
	public static 		int					stopRequested	= 0;
	/**
	 * Written by the worker as the last step of run() and polled by stop() from another thread,
	 * which is why it is volatile.
	 */
	public static volatile	int					runDone 		= 0;
	/**
	 * Number of filled command slots, 0 to 32. queueCommand and processCommands change it under
	 * the class lock; run reads it without the lock only to decide whether to call
	 * processCommands.
	 */
	public static 		int					commandCount 	= 0;
	/**
	 * Nonzero while each pass of run compares the current cells with the snapshot taken by command
	 * 24.
	 */
	public static 		int					periodSearching 	= 0;
	public static		int					strokeActive		= 0;			// mouse held: repeat the last plot after each batch of commands
	/**
	 * Out of 1024, so fillDensity's target is area * densityBits >> 10; 512 asks for half of all
	 * sub-cells to be set.
	 */
	public static		int					densityBits			= 512;			// initial density of bits (div 1024)
	/**
	 * Absolute generation distance between the snapshot and the first matching grid, shown on the
	 * period button.
	 */
	public static		int					periodValue;
	
	// Stepping vars
	public static		int					stepping 		= 0;				// are we stepping?
	/**
	 * Counted down once per generation in run while stepping is 0; reaching zero calls
	 * stopStepping, which sets stepping to 1 so run stops advancing generations.
	 */
	public static		int					stepsRemaining 	= 0;				// generations left to step
	
	// signal generator
	public static		int					feeding				= 1;			// feed samples into the engine?
	/**
	 * Toggled straight from the event thread; run reads it each generation to skip Automaton.step
	 * and feed random bits instead of cell data.
	 */
	public static		int					nativeTest			= 0;			// test the generator without automaton data
	/**
	 * Number of engine.feed calls per generation. It may exceed sampleCount, in which case the
	 * same points are read more than once in one generation.
	 */
	public static		int					pointsPerGen		= 64;			// number of samples per generation
	/**
	 * Length of the samples array built by initSamples; sampleIndex wraps back to 0 when it
	 * reaches this value.
	 */
	public static		int					sampleCount			= 67;			// number of sampling points
	/**
	 * Carries over between generations, so successive generations continue round the sample list
	 * where the previous one stopped.
	 */
	public static		int					sampleIndex			= 0;
	public static		Sample[]			samples				= null;
	public static		Sample				sample				= null;	
	/**
	 * Shared scratch int: getCell and setCell keep a sub-cell bit mask in it, and showPercent the
	 * left edge of the bar segment.
	 */
	public static		int					scratchB;

	/**
	 * Only 0 or 3 is stored here, and initSamples ANDs it with a random int as a shift: 0 always
	 * yields mask 1, while 3 yields one of 1, 2, 4 or 8.
	 */
	public static		int					sampleShift			= 0;				// mask choosing which cell bit each sampling point reads
	
	public static final	Color				panelColor			= new Color( 0xB0B0B0 );
	/**
	 * The worker thread created at the end of start(); stop() checks isAlive on it so it does not
	 * wait on a thread that has already ended.
	 */
	public static volatile	Thread			current;
	public static		Font				labelFont			= new Font( "Dialog", Font.BOLD, 12 );
	/**
	 * One generator serves reseeding, painting, density filling, sample placement and native-test
	 * feeding.
	 */
	public static 		Random				random = new Random();

	// temp vars
	public static int x, y, v;
	
	// cell being painted
	public static int cellX, cellY, cellMask;
	
	// private state
	public static int lastx, lasty;
	/**
	 * updateStats keeps the previous timestamp in lastTime to turn elapsed milliseconds into an
	 * average per generation.
	 */
	public static long lastTime, nowTime;
	
	/**
	 * main sets this to 1 before building its frame; start() checks it and resizes the applet when
	 * it is nonzero.
	 */
	public static int standalone = 0;

	/**
	 * Message last passed to showProgress, drawn near the top of the display.
	 */
	public static String msg;
	
	// Panels
	public static		Panel				typePanel, usePanel, clickPanel;
	public static		Panel				displayPanel, sizePanel, showPanel;
	public static		Panel				noisePanel;
	public static		Panel				reversePanel, nativePanel;
	public static		Panel				sampleFromPanel, generationPanel;
	public static		Panel				timePanel, randomisePanel, restartPanel;
	public static		Panel				pausedPanel, stepPanel;
	public static		Panel				stepSizePanel, clearPanel, setPanel, resetCellsPanel;
	public static		Panel				proportionPanel;
	public static		Panel				resizePanel;
	public static		Panel				delayPanel;
	public static		Panel				samplePanel, densityPanel;
	public static		Panel				rulePanelA, rulePanelB, wolframPanel;
	public static		Panel				historyPanel;
	public static		Panel				resetHistoryPanel;
	public static		Panel				findPeriodPanel;
	public static 		Panel				westPanel, southPanel;
	public static 		Panel				eastPanel;

	// Objects
	public static Display				canvas;
	public static Button				stepButton, setButton, randomiseButton, clearButton, restartButton, resetCellsButton;
	public static Button				resetHistoryButton;
	public static Button				findPeriodButton;
	public static Button				resizeButton;
	public static Checkbox				pausedBox, reverseBox, nativeBox, margolusBox, qbertBox, starBox, wolframBox, triumphantBox;
	public static Checkbox				blankOptionA, blankOptionB;
	public static Label					generationLabel, timeLabel, proportion, sizeLabel, xLabel, yLabel, stepSizeLabel;
	public static Label					history;
	public static TextField				widthField, heightField, stepSizeField;
	/**
	 * Each OptionGroup pairs menu labels with int values; itemStateChanged treats -99 from
	 * valueFor as "this label is not in this group".
	 */
	public static OptionGroup			sizeChoice, displayChoice, fillChoice, brushChoice, ruleChoice;
	public static OptionGroup			showChoice, noiseChoice, delayChoice, sampleChoice, sampleFromChoice;
	public static OptionGroup			densityChoice;
	
	public static Color grayColor;
	
	static
	{
		grayColor		= Color.gray;
	}
	
	/**
	 * 0 set, 1 clear, 2 randomise, 3 freeze, 4 melt, 5 make uniform, 6 make non-uniform, matching
	 * the switch in paintCell.
	 */
	public static int				fillMode	= 0;
	/**
	 * Selects both the dab shape in plot and the dab spacing in drawLine: 0 pencil, 1 brush, 2
	 * toothbrush, 3 aerosol, 4 potato printing.
	 */
	public static int				brushType	= 4;						// type of drawing tool
	/**
	 * Requested grid size passed to Automaton.initialize and allocateGrid; the size menu sets
	 * width and height equal, while the Resize button reads them separately from the text fields.
	 */
	public static int				gridWidth	= 40;							// actual size in cells
	public static int				gridHeight	= 48;
	/**
	 * Used as a bit mask on the generation number: run paints only when generation & showEvery is
	 * zero. The menu values are all 2^k - 1, so 7 paints one generation in eight.
	 */
	public static int				showEvery	= 0;						// delay count every 'n' generations
	public static int				delayMillis	= 0;						// delay in millis
	/**
	 * Percentage the progress bar was last filled to; showPercent draws only the segment between
	 * this and the new value.
	 */
	public static int				lastPercent	= -1;

	/** Applet support */
	public final void init()
	{
	}
	
	/** Kick off the engine... */
	public final void start()
	{
		
		// The grid is sized before the Display is built, and the automaton is then given the
		// canvas here and the engine as its input below.
		Automaton.initialize( gridWidth, gridHeight );
		canvas = new Display( this );
		Automaton.canvas = canvas;
		// Zero means running, not paused, so the worker starts advancing generations immediately.
		stepping 				= 0;
		delayMillis				= 0;

		// Initialise state
		engine = new Engine();
		Automaton.input = engine;
		
		// Make the containers
		westPanel 	= new Panel();
		// GridLayout with 0 rows and 1 column stacks every added panel in its own row of the side
		// column.
		westPanel.setLayout( new GridLayout( 0, 1, 0, 0 ) );
		southPanel	= new Panel();
		eastPanel 	= new Panel();
		eastPanel.setLayout( new GridLayout( 0, 1, 0, 0 ) );
		typePanel 		= new Panel();
		usePanel 		= new Panel();
		clickPanel 		= new Panel();
		displayPanel 	= new Panel();
		sizePanel 		= new Panel();
		showPanel 		= new Panel();
		noisePanel 		= new Panel();
		reversePanel 	= new Panel();
		nativePanel 	= new Panel();
		sampleFromPanel = new Panel();
		generationPanel = new Panel();
		timePanel 		= new Panel();
		randomisePanel 	= new Panel();
		restartPanel 	= new Panel();
		pausedPanel 	= new Panel();
		stepPanel 		= new Panel();
		stepSizePanel	= new Panel();
		clearPanel 		= new Panel();
		setPanel 		= new Panel();
		resetCellsPanel = new Panel();
		historyPanel 	= new Panel();
		resetHistoryPanel	= new Panel();
		findPeriodPanel		= new Panel();
		proportionPanel	= new Panel();
		resizePanel		= new Panel();
		delayPanel		= new Panel();
		samplePanel		= new Panel();
		densityPanel	= new Panel();
		rulePanelA		= new Panel();
		rulePanelB		= new Panel();
		wolframPanel	= new Panel();

		setBackground( Color.black );
		southPanel.setBackground( grayColor );
		westPanel.setBackground( Color.lightGray );
		eastPanel.setBackground( Color.lightGray );
		
		/* *******************************************************
		 * Same in both modes
		 */
		reverseBox = new Checkbox( "Reverse" );
		reverseBox.addItemListener( this );
		reversePanel.add( reverseBox );

		/* Rules! */
		ruleChoice = new OptionGroup( this );
		// refreshRules fills typePanel and ruleChoice, so both must exist before this call.
		refreshRules();

		/* Brush and fill modes */
		usePanel.add( new Label( "Use", Label.RIGHT ) );
		brushChoice = new OptionGroup( this );
		brushChoice.add( "a pencil",		0 );
		brushChoice.add( "a brush",			1 );
		brushChoice.add( "a toothbrush",	2 );
		brushChoice.add( "an aerosol",		3 );
		brushChoice.add( "potato printing",	4 );
		// Each menu's starting selection is looked up by value with indexOf, so it shows whatever
		// the matching static field already holds.
		brushChoice.choice.select( brushChoice.indexOf( brushType ) );
		usePanel.add( brushChoice.choice );

		clickPanel.setBackground( panelColor );
		clickPanel.add( new Label( "Click to", Label.RIGHT ) );
		fillChoice = new OptionGroup( this );
		fillChoice.add( "set",				0 );
		fillChoice.add( "clear",			1 );
		fillChoice.add( "randomise",		2 );
		fillChoice.add( "freeze",			3 );
		fillChoice.add( "melt",				4 );
		fillChoice.add( "make uniform",		5 );
		fillChoice.add( "make non-uniform",	6 );
		fillChoice.choice.select( fillChoice.indexOf( fillMode ) );
		clickPanel.add( fillChoice.choice );
		
		displayPanel.add( new Label( "Display:", Label.RIGHT ) );
		displayChoice = new OptionGroup( this );
		displayChoice.add( "main",		0 );
		displayChoice.add( "types",		1 );
		displayChoice.add( "h-smear",	2 );
		displayChoice.add( "v-smear",	3 );
		displayChoice.add( "plot 32",	4 );
		displayChoice.add( "plot 64",	5 );
		displayChoice.add( "plot 128",	6 );
		displayChoice.add( "plot 256",	7 );
		displayChoice.choice.select( displayChoice.indexOf( Automaton.displayMode ) );
		displayPanel.add( displayChoice.choice );
		
		// Two unlabelled checkboxes share their own group and report to this applet's item
		// listener.
		CheckboxGroup g = new CheckboxGroup();
		blankOptionA = new Checkbox( "", g, true );
		blankOptionA.addItemListener( this );
		blankOptionB = new Checkbox( "", g, true );
		blankOptionB.addItemListener( this );

		/* Size of generation */
		sizeChoice = new OptionGroup( this );
		sizeLabel = new Label( "Size:", Label.RIGHT );
		xLabel = new Label( "X:", Label.RIGHT );
		yLabel = new Label( "Y:", Label.RIGHT );
		// These text fields are read only when Resize queues command 23; a value that fails to
		// parse becomes 32 there.
		widthField = new TextField( "16", 0 );
		heightField = new TextField( "15", 0 );
		resizeButton = new Button( "Resize" );
		resizeButton.addActionListener( this );
		// refreshSizes and layoutSize use sizeLabel, the axis labels, both fields and
		// resizeButton, so all of them are created first.
		refreshSizes();
		layoutSize();

		/* Show every... */
		showPanel.add( new Label( "Show", Label.RIGHT ) );
		showChoice = new OptionGroup( this );
		// The values are masks for showEvery: 1 paints every other generation, 3 one in four, 31
		// one in thirty-two.
		showChoice.add( "every frame",		0 );
		showChoice.add( "every other frame",1 );
		showChoice.add( "one frame in four",3 );
		showChoice.add( "one frame in eight",7 );
		showChoice.add( "frames rarely",	15 );
		showChoice.add( "very few frames",	31 );
		showChoice.choice.select( showChoice.indexOf( showEvery ) );
		showPanel.add( showChoice.choice );
		
		/* Delays */
		delayPanel.setBackground( panelColor );
		delayPanel.add( new Label( "Delay:", Label.RIGHT ) );
		delayChoice = new OptionGroup( this );
		// Milliseconds slept after each painted generation, so with showEvery 7 a delay of 10
		// costs 10 ms per eight generations.
		delayChoice.add( "0", 		0 );
		delayChoice.add( "1", 		1 );
		delayChoice.add( "2",	 	2 );
		delayChoice.add( "5",	 	5 );
		delayChoice.add( "10",	 	10 );
		delayChoice.add( "20",		20 );
		delayChoice.add( "50",		50 );
		delayChoice.add( "100",		100 );
		delayChoice.add( "200",		200 );
		delayChoice.add( "500",		500 );
		delayChoice.choice.select( delayChoice.indexOf( delayMillis ) );
		delayPanel.add( delayChoice.choice );

		/* Automaton mode choice */
		g = new CheckboxGroup();
		triumphantBox = new Checkbox( "Triumphant", g, true );
		triumphantBox.addItemListener( this );
		rulePanelA.add( triumphantBox );
		qbertBox = new Checkbox( "Q*Bert", g, true );
		qbertBox.addItemListener( this );
		rulePanelA.add( qbertBox );
		margolusBox	= new Checkbox( "Margolus", g, true );
		margolusBox.addItemListener( this );
		rulePanelB.add( margolusBox );
		starBox		= new Checkbox( "Star of David", g, true );
		starBox.addItemListener( this );
		rulePanelB.add( starBox );
		wolframBox	= new Checkbox( "Wolfram", g, true );
		wolframBox.addItemListener( this );
		wolframPanel.add( wolframBox );

		triumphantBox.setState( true );
		rulePanelA.setBackground( panelColor );
		rulePanelB.setBackground( panelColor );
		wolframPanel.setBackground( panelColor );

		/* Noise levels */
		noisePanel.add( new Label( "Noise level:", Label.RIGHT ) );
		noiseChoice = new OptionGroup( this );
		// Stored directly into Automaton.noiseRate when chosen; every value except zero's -1 has
		// the form 2^k - 1.
		noiseChoice.add( "zero", -1 );
		noiseChoice.add( "very low", 1 );
		noiseChoice.add( "low", 3 );
		noiseChoice.add( "quite low", 7 );
		noiseChoice.add( "medium", 15 );
		noiseChoice.add( "quite high", 31 );
		noiseChoice.add( "high", 63 );
		noiseChoice.add( "very high", 127 );
		noiseChoice.choice.select( noiseChoice.indexOf( Automaton.noiseRate ) );
		noisePanel.add( noiseChoice.choice );

		// signal generator
		samplePanel.setBackground( panelColor );
		samplePanel.add( new Label( "Sample", Label.RIGHT ) );
		sampleChoice = new OptionGroup( this );
		sampleChoice.add( "1", 1 );
		sampleChoice.add( "2", 2 );
		sampleChoice.add( "4", 4 );
		sampleChoice.add( "8", 8 );
		sampleChoice.add( "16", 16 );
		sampleChoice.add( "32", 32 );
		sampleChoice.add( "64", 64 );
		sampleChoice.add( "128", 128 );
		sampleChoice.choice.select( sampleChoice.indexOf( pointsPerGen ) );
		samplePanel.add( sampleChoice.choice );
		samplePanel.add( new Label( "points/gen", Label.LEFT ) );

		densityPanel.setBackground( panelColor );
		densityPanel.add( new Label( "Bit density:", Label.RIGHT ) );
		densityChoice = new OptionGroup( this );
		// Each value is the label's fraction of 1024, rounded: 40% gives 410 and 60% gives 614.
		densityChoice.add( "25%", 256 );
		densityChoice.add( "40%", 410 );
		densityChoice.add( "50%", 512 );
		densityChoice.add( "60%", 614 );
		densityChoice.add( "75%", 758 );
		densityChoice.choice.select( densityChoice.indexOf( densityBits ) );
		densityPanel.add( densityChoice.choice );

		sampleFromPanel.add( new Label( "Sample from", Label.RIGHT ) );
		sampleFromChoice = new OptionGroup( this );
		// These values become sampleCount, the number of positions the worker reads from.
		sampleFromChoice.add( "131", 131 );
		sampleFromChoice.add( "97", 97 );
		sampleFromChoice.add( "67", 67 );
		sampleFromChoice.add( "31", 31 );
		sampleFromChoice.add( "13", 13 );
		sampleFromChoice.add( "7", 7 );
		sampleFromChoice.add( "3", 3 );
		sampleFromChoice.add( "1", 1 );
		sampleFromChoice.choice.select( sampleFromChoice.indexOf( sampleCount ) );
		sampleFromPanel.add( sampleFromChoice.choice );
		sampleFromPanel.add( new Label( "points", Label.LEFT ) );

		/* *******************************************************
		 * South panel
		 */
		generationPanel.add( new Label( "Generation:", Label.RIGHT ) );
		// The padded starting texts give each label enough preferred width for the longer values
		// written later.
		generationLabel = new Label( "0       ", Label.LEFT );
		generationPanel.add( generationLabel );

		timePanel.add( new Label( "Time/gen:", Label.RIGHT ) );
		timeLabel = new Label( "0  ", Label.LEFT );
		timePanel.add( timeLabel );

		proportionPanel.add( new Label( "Set proportion:", Label.RIGHT ) );
		proportion = new Label( "0.000000000", Label.LEFT );
		proportionPanel.add( proportion );

		historyPanel.add( new Label( "History size:", Label.RIGHT ) );
		history = new Label( "0000", Label.LEFT );
		historyPanel.add( history );

		/* Put them up */
		nativeBox 		= new Checkbox( "Test native generator" ); 
		nativeBox.addItemListener( this );
		nativePanel.add( nativeBox );

		stepSizeLabel = new Label( "Step size:", Label.RIGHT );
		// Command 7 parses this field when Step is pressed; text that fails to parse gives a step
		// count of 1.
		stepSizeField = new TextField( "1", 0 );
		stepSizePanel.add( stepSizeLabel );
		stepSizePanel.add( stepSizeField );

		stepButton = new Button( "Step" );
		stepButton.addActionListener( this );
		stepButton.setFont( labelFont );
		// A lone component added to a BorderLayout goes to its centre and fills the whole panel.
		stepPanel.setLayout( new BorderLayout( 0, 0 ) );
		stepPanel.add( stepButton );

		pausedBox = new Checkbox( "Paused" );
		pausedBox.addItemListener( this );
		pausedPanel.add( pausedBox );

		randomisePanel.setBackground( panelColor );
		randomiseButton = new Button( "Randomise" );
		randomiseButton.addActionListener( this );
		randomiseButton.setFont( labelFont );
		randomiseButton.setForeground( Color.red );
		randomisePanel.setLayout( new BorderLayout( 0, 0 ) );
		randomisePanel.add( randomiseButton );

		restartButton = new Button( "Restart" );
		restartButton.addActionListener( this );
		restartButton.setFont( labelFont );
		restartButton.setForeground( Color.red );
		restartPanel.setLayout( new BorderLayout( 0, 0 ) );
		restartPanel.add( restartButton );

		resetCellsButton = new Button( "Reset cells" );
		resetCellsButton.addActionListener( this );
		resetCellsButton.setFont( labelFont );
		resetCellsPanel.setLayout( new BorderLayout( 0, 0 ) );
		resetCellsPanel.add( resetCellsButton );

		resetHistoryButton = new Button( "Reset history" );
		resetHistoryButton.addActionListener( this );
		resetHistoryButton.setFont( labelFont );
		resetHistoryPanel.setLayout( new BorderLayout( 0, 0 ) );
		resetHistoryPanel.add( resetHistoryButton );

		findPeriodButton = new Button( "Find period" );
		findPeriodButton.addActionListener( this );
		findPeriodButton.setFont( labelFont );
		findPeriodPanel.setLayout( new BorderLayout( 0, 0 ) );
		findPeriodPanel.add( findPeriodButton );

		setPanel.setBackground( panelColor );
		setButton = new Button( "Set" );
		setButton.addActionListener( this );
		setButton.setFont( labelFont );
		setButton.setForeground( Color.red );
		setPanel.setLayout( new BorderLayout( 0, 0 ) );
		setPanel.add( setButton );

		clearButton = new Button( "Clear" );
		clearButton.addActionListener( this );
		clearButton.setFont( labelFont );
		clearButton.setForeground( Color.red );
		clearPanel.setLayout( new BorderLayout( 0, 0 ) );
		clearPanel.add( clearButton );

		// Large object
		setLayout( new BorderLayout( 0, 0 ) );
		add( "East", eastPanel );
		add( "South", southPanel );
		add( "West", westPanel );
		add( "Center", canvas );

		// Put the panels in
		westPanel.add( typePanel );
		westPanel.add( usePanel );
		westPanel.add( clickPanel );
		westPanel.add( displayPanel );
		westPanel.add( sizePanel );
		westPanel.add( resizePanel );
		westPanel.add( showPanel );
		westPanel.add( delayPanel );
		westPanel.add( noisePanel );
		westPanel.add( rulePanelA );
		westPanel.add( rulePanelB );
		westPanel.add( wolframPanel );
		westPanel.add( nativePanel );
		westPanel.add( samplePanel );
		westPanel.add( sampleFromPanel );
		westPanel.add( densityPanel );

		eastPanel.add( setPanel );
		eastPanel.add( clearPanel );
		eastPanel.add( randomisePanel );
		eastPanel.add( restartPanel );
		eastPanel.add( resetCellsPanel );
		
		eastPanel.add( stepSizePanel );
		eastPanel.add( stepPanel );
		eastPanel.add( pausedPanel );
		eastPanel.add( reversePanel );
		eastPanel.add( resetHistoryPanel );
		eastPanel.add( findPeriodPanel );

		southPanel.add( generationPanel );
		southPanel.add( timePanel );
		southPanel.add( proportionPanel );
		southPanel.add( historyPanel );
		
		// Fill in values
		updateStepButton();
		
		// prepare command list
		commands = new Command[ 32 ];
		for( int i = 0; i < 32; i++ )
			commands[i] = new Command( 0, 0, 0 );
				
		// First run of the generator...
		reseed();
		resetAll();
		setMidBits();
		
		// Initialize the view
		canvas.refreshCanvas();
		Automaton.paint( Display.gfx );
		
		// Create the thread
		current = new Thread( this );
		current.start();
		
		if( standalone != 0 )
			resize( 320, 512 );
	}

	/**
	 * Keeps Automaton.rule within the set of rules the rebuilt menu will offer for the current
	 * mode, then rebuilds the Type menu and selects that rule. Examples: switching to Wolfram
	 * always sets rule 30; moving from Triumphant's rule 17 to Margolus gives -2 because 17 >= 14;
	 * moving from Margolus's rule 8 to Q*Bert falls to the default branch and gives -2.
	 */
	public static void refreshRules()
	{
		switch( Automaton.mode )
		{
			case 0:		// Q*Bert
			case 2:		// Star of David
			case 4:		// Triumphant
				switch( Automaton.rule )
				{
					case -4:
						// Star of David offers no Ultra noise, and Triumphant no Still life.
						if( Automaton.mode == 2 )
							Automaton.rule = -2;
						break;
					case 13:
						if( Automaton.mode == 4 )
							Automaton.rule = -2;
						break;
					case -3:
					case -1:
					case 2:
					case 3:
						break;
					default:
						Automaton.rule = -2;
						break;
				}
				break;
			case 1:		// Margolus
			{
				if( Automaton.rule >= 14 )
					Automaton.rule = -2;
				break;
			}
			case 3:		// Wolfram
				Automaton.rule = 30;
				break;
			default:
				break;
		}

		// Emptying typePanel and ruleChoice first prevents the old mode's entries from staying
		// alongside the new ones.
		typePanel.removeAll();
		typePanel.setBackground( panelColor );
		typePanel.add( new Label( "Type:", Label.RIGHT ) );
		ruleChoice.clear();
		
		/* Automata-specific settings */
		if( Automaton.mode == 3 )
		{
			// The Wolfram menu shares no values with the other modes' menus, which is why the
			// switch above forces rule 30 on entering mode 3.
			ruleChoice.add( "Rule-30 (NL)",		30 );
			ruleChoice.add( "Rule-60 (L)",		60 );
			ruleChoice.add( "Rule-90 (L)",		90 );
			ruleChoice.add( "Rule-120 (NL)",	120 );
			ruleChoice.add( "Linear rules",		14 );
			ruleChoice.add( "Non-linear rules",	15 );
			ruleChoice.add( "HORTENSIUS",		16 );
		}
		else
		{
			// Entries are added according to mode, so the same value can carry different labels,
			// such as 8 shown as "No interactions" in Triumphant and "SWAP-ON-DIAG" elsewhere.
			ruleChoice.add( "Non-uniform gas",	-2 );
			ruleChoice.add( "Lichen I",			-1 );
			ruleChoice.add( "Lichen II",		-3 );
			if( Automaton.mode != 2 )
				ruleChoice.add( "Ultra noise",	-4 );
			if( Automaton.mode == 1 )
			{
				ruleChoice.add( "Bounce gas I",		3 );
				ruleChoice.add( "Bounce gas II",	4 );
				ruleChoice.add( "String thing",		1 );
				ruleChoice.add( "String thing II",	7 );
				ruleChoice.add( "Rotations I",		9 );
				ruleChoice.add( "Rotations II",		10 );
				ruleChoice.add( "Rotations III",	11 );
				ruleChoice.add( "BBM",				2 );
			}
			else if( Automaton.mode == 4 )
			{
				ruleChoice.add( "Near-static blob",	3 );
				ruleChoice.add( "Make triangles",	2 );
				ruleChoice.add( "Slight interactions",	17 );
			}
			else
			{
				ruleChoice.add( "Gaseous",			3 );
				ruleChoice.add( "Universal computation",2 );
			}
			if( Automaton.mode == 1 )
			{
				ruleChoice.add( "HPP-GAS", 0 );
				ruleChoice.add( "CRITTERS", 5 );
				ruleChoice.add( "TRON", 6 );
			}
			
			if( Automaton.mode != 0 )
			{
				if( Automaton.mode == 4 )
					ruleChoice.add( "No interactions", 8 );
				else
					ruleChoice.add( "SWAP-ON-DIAG", 8 );
			}
			if( Automaton.mode != 4 )
				ruleChoice.add( "Still life", 13 );
		}
		
		/* Done creating choice, add to panel */
		ruleChoice.choice.select( ruleChoice.indexOf( Automaton.rule ) );
		typePanel.add( ruleChoice.choice );		
	}
	
	/**
	 * Rebuilds the size menu with a suffix chosen by the current mode, so the labels change
	 * whenever the mode changes.
	 */
	public static void refreshSizes()
	{
		String cell = "(x6)";
		
		sizePanel.removeAll();
		sizeChoice.clear();
		sizePanel.setBackground( panelColor );
		sizePanel.add( sizeLabel );
		switch( Automaton.mode )
		{
			case 1:		// Margolus
				cell = "(x4)";
				break;				
			case 3:		// Wolfram
				cell = "";
				break;				
			case 0:		// Q*Bert
			case 4:		// Triumphant
				cell = "(x3)";
				break;
			default:
				break;
		}
		sizeChoice.add( "8x8 "+ cell,		8 );
		sizeChoice.add( "16x16 "+ cell,		16 );
		sizeChoice.add( "32x32 "+ cell,		32 );
		sizeChoice.add( "64x64 "+ cell,		64 );
		sizeChoice.add( "128x128 "+ cell,	128 );
		sizeChoice.add( "256x256 "+ cell,	256 );
		// Selecting 32 first and then gridWidth makes the menu show the current width whenever
		// that width is one of the listed sizes.
		sizeChoice.choice.select( sizeChoice.indexOf( 32 ) );
		sizeChoice.choice.select( sizeChoice.indexOf( gridWidth ) );
		sizePanel.add( sizeChoice.choice );
	}
	
	public static void layoutSize()
	{
		resizePanel.removeAll();
		resizePanel.setBackground( panelColor );
		resizePanel.add( xLabel );
		resizePanel.add( widthField );
		resizePanel.add( yLabel );
		resizePanel.add( heightField );
		resizePanel.add( resizeButton );
	}

	/**
	 * Recomputes the rule tables, then rewrites the upper bits of every cell while keeping some of
	 * its lower bits. In Wolfram mode only bit 0 survives and the chosen rule byte v is stored
	 * twice, in bits 24 to 31 and 16 to 23. Other modes keep bits 0 to 15, clear bits 16 to 31,
	 * and then XOR random values into bits 16 to 19 and 24 to 27.
	 */
	public static void reseed()
	{
		Automaton.buildTables();
		x = Automaton.width;
		while( x-- > 0 )
		{
			y = Automaton.height;
			while( y-- > 0 )
			{
				if( Automaton.mode == 3 )
				{
					switch( Automaton.rule )
					{
						case 14:
							// The three tables are indexed by a random number masked to their
							// range: & 7 picks one of eight entries, & 1 one of two.
							v = RuleTables.tableA[ random.nextInt() & 7 ];
							break;
						case 15:
							v = RuleTables.tableB[ random.nextInt() & 7 ];
							break;
						case 16:
							v = RuleTables.tableC[ random.nextInt() & 1 ];
							break;
						// Standard Wolfram rules
						case 30:
						case 60:
						case 90:
						case 120:
						case 150:
						case 180:
						case 210:
						case 240:
							v = Automaton.rule;
							break;
						default:
							break;
					}

					// Master then slave
					Automaton.cells[x][y] = ( Automaton.cells[x][y] & 1 )
											| ( v << 24 ) | ( v << 16 );
				}
				else
				{
					Automaton.cells[x][y] = ( ( Automaton.cells[x][y] & 0x0000FFFF )
											^ ( random.nextInt() & 0x000F0000 )
											^ ( random.nextInt() & 0x0F000000 ) );
				}
			}
		}
		// The & 1 above also cleared bits 14 and 15, so setParity has to run again in Wolfram mode
		// to restore them.
		if( Automaton.mode == 3 )
		{
			setParity();
		}
 		Automaton.needsRedraw = true;
	}
		
	/**
	 * Clears the engine's history and draws fresh sample points; the cells themselves are left as
	 * they are.
	 */
	public static void resetAll()
	{
		resetEngine();
		initSamples();
	}
	
	// Set sublattice stepping parity bits
	public static void setParity()
	{
		// Bit 14 marks even columns and bit 15 odd rows, so cell (2,3) gets both bits, while cell
		// (1,0) gets neither.
		x = Automaton.width;
		while( x-- > 0 )
		{
			y = Automaton.height;
			while( y-- > 0 )
			{
				if( ( x & 1 ) == 0 )
					Automaton.cells[x][y] = Automaton.cells[x][y] | 0x4000;
				if( ( y & 1 ) != 0 )
					Automaton.cells[x][y] = Automaton.cells[x][y] | 0x8000;
			}
		}			
	}	
	
	/**
	 * Works on the half-resolution sub-cell grid, twice as wide and twice as tall as the
	 * automaton. It counts set sub-cells and then sets or clears randomly chosen ones until the
	 * count matches the target. Example: a 32x32 grid has 64x64 = 4096 sub-cells; with densityBits
	 * 512 the target is 2048, so with 1500 already set it turns on 548 empty ones.
	 */
	public static void fillDensity()
	{
		int range = 0;

		int width	= Automaton.width << 1;
		int height	= Automaton.height << 1;
		
		// count how many cells we want
		int area	= ( width - range ) * ( height - range );
		int target	= ( area * densityBits ) >> 10;

		// how many we've got
		int delta = 0;
		
		x = width;
		while( x-- > range )
		{
			y = height;
			while( y-- > range )
			{
				if( getCell( x, y ) != 0 )
					delta++;
			}
		}
		
		delta = target - delta;
		if( delta > 0 )
		{
			int remaining = delta;
			while( remaining-- > 0 )
			{
				// Find empty cell
				do
				{
					// Shifting right by one clears the sign bit, so the remainder always lands in
					// 0 to width-1 rather than going negative.
					x = ( random.nextInt() >>> 1 ) % ( width - range ) + range;
					y = ( random.nextInt() >>> 1 ) % ( height - range ) + range;
				} while( getCell( x, y ) != 0 );
				
				// Set here
				setCell( x, y, 1 );
			}
		}
		else if( delta < 0 )
		{
			int remaining = delta;
			while( remaining++ < 0 )
			{
				// Find active cell
				do
				{
					x = ( random.nextInt() >>> 1 ) % ( width - range ) + range;
					y = ( random.nextInt() >>> 1 ) % ( height - range ) + range;
				} while( getCell( x, y ) == 0 );
				
				// Clear here
				setCell( x, y, 0 );
			}
		}
	}
	
	/**
	 * Maps sub-cell (xx,yy) to cell (xx>>1, yy>>1) and bit (xx&1) + 2*(yy&1). For example (5,2)
	 * reads bit 1 of cell (2,1). The masked bit itself is returned, not 0 or 1, so callers test
	 * only for nonzero.
	 */
	public static int getCell( int xx, int yy )
	{
		v = Automaton.cells[ xx >> 1 ][ yy >> 1 ];
		scratchB = 1;
		if( ( xx & 1 ) == 1 )
			scratchB = scratchB << 1;
		if( ( yy & 1 ) == 1 )
			scratchB = scratchB << 2;
			
		return ( v & scratchB );
	}

	public static void setCell( int xx, int yy, int val )
	{
		v = Automaton.cells[ xx >> 1 ][ yy >> 1 ];
		scratchB = 1;
		if( ( xx & 1 ) == 1 )
			scratchB = scratchB << 1;
		if( ( yy & 1 ) == 1 )
			scratchB = scratchB << 2;
		// -1 - scratchB is the same as ~scratchB, so this clears the target bit before it is set
		// again when val is nonzero.
		v &= ( -1 - scratchB );
		if( val != 0 )
			v |= scratchB;			
			
		Automaton.cells[ xx >> 1 ][ yy >> 1 ] = v;
	}

	public static void resetEngine()
	{
		engine.reset();
		// Keeps only the lowest bit of the generation count, so generation 37 becomes 1 and
		// generation 36 becomes 0.
		Automaton.generation &= 1;
		Automaton.frameCounter		= 0;
	}

	/**
	 * Replaces bits 0 to 7 of every cell with a random byte, since nextInt() >>> 24 lies in 0 to
	 * 255, and then fillDensity adjusts sub-cell bits 0 to 3 to the chosen density. Bits 4 to 7
	 * stay random.
	 */
	public static void randomiseCells()
	{
		clearLowBits();
		x = Automaton.width;
		while( x-- > 0 )
		{
			y = Automaton.height;
			while( y-- > 0 )
			{
				Automaton.cells[x][y] ^=  random.nextInt() >>> 24;
			}
		}
		fillDensity();
	}

	/**
	 * Sets bits 0 to 7 in a central block from about 14.6% to 85.4% of each dimension, then
	 * adjusts it to the chosen density. For a width of 32, x starts at 27, and the post-decrement
	 * test fills columns 26 down to 4.
	 */
	public static void setMidBits()
	{
		clearLowBits();
		x = (int) ( Automaton.width * 0.854 );
		while( x-- > Automaton.width * 0.146 )
		{
			y = (int) ( Automaton.height * 0.854 );
			while( y-- > Automaton.height * 0.146 )
			{
				Automaton.cells[x][y] |= 0xff;
			}
		}
		fillDensity();
	}

	/**
	 * Only the low byte is cleared; freeze bits, parity bits and the upper rule bits all remain.
	 */
	public static void clearLowBits()
	{
		x = Automaton.width;
		while( x-- > 0 )
		{
			y = Automaton.height;
			while( y-- > 0 )
			{
				Automaton.cells[x][y] &= ~0xff;
			}
		}
	}
	
	/**
	 * Puts sample 0 at the centre with mask 1 and the rest at random cells with masks chosen by
	 * sampleShift. sampleIndex is reset because the new array can be shorter than the old one.
	 */
	public static void initSamples()
	{
		sampleShift = 0;
		switch( Automaton.mode )
		{
			case 1:							// Margolus
			case 2:							// Star of David
				sampleShift = 3;
				break;
			default:
				break;
		}
		
		sampleIndex = 0;
		samples = new Sample[ sampleCount ];
		// Middle pixel
		samples[ 0 ] = new Sample( Automaton.width >>> 1, Automaton.height >>> 1, 1 );
		
		// Random pixels
		if( sampleCount > 1 ) 
		{
			for( int i = 1; i < sampleCount; i++ )
			{
				x = ( random.nextInt() >>> 1 ) % Automaton.width;
				y = ( random.nextInt() >>> 1 ) % Automaton.height;
				v = 1 << ( random.nextInt() & sampleShift );
				samples[ i ] = new Sample( x, y, v );
			}
		}			
	}
		
	/**
	 * Main worker thread. All screen paints run from here.
	 */
	public final void run()
	{
		stopRequested = 0;
		runDone = 0;

		// Run until stopped
		while( stopRequested == 0 )
		{
			if( stepping == 0 )
			{
				// New generation
				Automaton.generation += Automaton.phaseOne;

				// Generate CAM pixels
				if( nativeTest == 0 ) // Skip the automaton when testing the native generator
				{
					Automaton.step();
					
					// Swap...
					Automaton.spareGrid = Automaton.cells;
					Automaton.cells = Automaton.nextCells;
					Automaton.nextCells = Automaton.spareGrid;
				}

				// Sample the data as required
				if( feeding != 0 )
				{
					// Each feed passes the cell word ANDed with the point's mask, so a point with
					// mask 4 feeds 0 or 4, while the native test feeds 0 or 1.
					v = pointsPerGen;

					while( --v >= 0 )
					{
						sample = samples[ sampleIndex++ ];
						if( sampleIndex >= sampleCount )
							sampleIndex = 0;
						if( nativeTest == 0 )
							engine.feed( Automaton.cells[ sample.row ][ sample.col ] & sample.mask );
						else
							engine.feed( random.nextInt() >>> 31 );
					}
				}
				
				// Stop stepping?
				if( stepsRemaining > 0 )
				{
					if( --stepsRemaining == 0 )
						stopStepping();
				}
			}
			
			// End of period?
			if( periodSearching != 0 )
			{
				if( ArrayUtil.matches( Automaton.cells ) )
				{
					// The difference can be negative when the search began before Reverse, so the
					// absolute value is stored.
					periodValue = Automaton.generation - ArrayUtil.periodStart;
					if( periodValue < 0 )
						periodValue = -periodValue;
					findPeriodButton.setLabel( "Period = "+( periodValue ) );
					periodSearching = 0;
				}
			}

			// Commands run here, between generations on the worker thread, so edits never overlap
			// Automaton.step or the sampling loop.
			if( commandCount != 0 )
				processCommands();

			// refresh?
			if( ( Automaton.generation & showEvery ) == 0 )
			{
				Automaton.paint( Display.gfx );
				canvas.repaint();

				// Delay?
				if( delayMillis > 0 )
				{
					try { Thread.sleep( delayMillis ); }
					catch( InterruptedException e ) { }
				}
				
				updateStats();
				Thread.yield();
			}
		}
		runDone = 1;

		Thread.yield();
	}

	/**
	 * Setting stepping to 1 pauses the run loop; updateControls then re-enables the editing
	 * buttons, which are enabled only while stepping is nonzero.
	 */
	public final static void stopStepping()
	{
		stepsRemaining = 0;
		stepping = 1;
		updateControls();
		stepButton.setLabel( "Step" );
	}
	
	public final void stop()
	{
		// Stopping goes through the queue, so the worker ends after its current pass and sets
		// runDone. A full queue would drop the command, so it waits for room first, and a worker
		// that has died is not waited for.
		while( commandCount == 32 && current.isAlive() )
			Thread.yield();
		queueCommand( 9, 0, 0 );
		Thread.yield();
		while( runDone == 0 && current.isAlive() )
		{
			System.out.print( "Apologies! " );
		}
		// Reached only after the worker has set runDone or is no longer alive, so the controls are
		// removed once it no longer uses them.
		removeAll();
	}

	/* Update stats table data */
	private final static void updateStats()
	{
		generationLabel.setText( "" + Automaton.generation );

		// The stats mask is at least 15. Every showEvery value is a 2^k - 1 mask whose bits lie
		// inside v, so a generation passing this test was also painted. Updates therefore come
		// every 16 generations, or every 32 when showEvery is 31.
		if( showEvery < 14 )
			v = 15;
		else
			v = showEvery;
			
		// only update these every few frames
		if( ( Automaton.generation & v ) == 0 )
		{
			nowTime = System.currentTimeMillis();
			// Averages over v + 1 generations; for example, 320 ms over 16 generations shows 20.
			timeLabel.setText( "" + ( ( nowTime - lastTime ) / ( v + 1 ) ) );
			lastTime = nowTime;
			// Dividing by a double means a total of zero shows NaN or Infinity instead of
			// throwing.
			proportion.setText( "" + engine.filled / ( (double) engine.total ) );
			// Integer division, so a limit of 5000 shows as "4Kb".
			history.setText( "" + ( engine.limit / 1024 ) + "Kb" );
		}
	}
	
	/** Process any commands in the queue... */
	private final static synchronized void processCommands()
	{
		int i = 0;
		for( int cc = 0; cc < commandCount; cc++ )
		{
			switch( commands[cc].type )
			{
				case 1:		// plot
					plotAt( commands[cc].param1, commands[cc].param2 );
					break;
				case 2:		// draw
					drawTo( commands[cc].param1, commands[cc].param2 );
					break;
				case 3:		// set position
					lastx = commands[cc].param1;
					lasty = commands[cc].param2;
					break;
				case 4:		// start over
					// Clears bits 8 to 13, which the freeze fill mode sets, before laying down the
					// centre block again.
					for( x = Automaton.width; x-- > 0; )
						for( y = Automaton.height; y-- > 0; )
							Automaton.cells[x][y] &= ~0x00003F00;
					setMidBits();
					markDirty();
					Automaton.clearHistogram();
					break;
				case 5:		// resize
					{
						clearPeriod();
						// Resizing from the menu always makes a square grid of the chosen size.
						gridHeight = gridWidth = commands[cc].param1;
						applySize();
					}
					break;
				case 6:		// clear grid
					Automaton.clearCells();
					markDirty();
					break;
				case 7:		// begin stepping
					stepping = 0;
					// A count of 0 or less is never decremented in run, so stepping then continues
					// until Cancel queues command 22.
					try { stepsRemaining = Integer.parseInt( stepSizeField.getText() ); }
					catch( Exception e ) { stepsRemaining = 1; }
					
					/* Update */
					updateControls();
					stepButton.setLabel( "Cancel" );
					break;
				case 8:		// toggle pause
					// Flips between running (0) and paused (1); the Step button is enabled only
					// while paused.
					stepping ^= 1;
					updateStepButton();
					break;
				case 9:		// end
					stopRequested = 1;
					break;
				case 10:	// reverse

					// ping pong
					Automaton.phaseZero ^= 1;
					// phaseZero 0 gives phaseOne 1, and phaseZero 1 gives -1.
					Automaton.phaseOne = ( 1 ) - 2 * Automaton.phaseZero;

					// update tiling
					Automaton.updateTiles();
					break;
				case 11:	// set all
					Automaton.scanX = Automaton.width;
					while( Automaton.scanX-- > 0 )
					{
						Automaton.scanY = Automaton.height;
						while( Automaton.scanY-- > 0 )
						{
							Automaton.cells[ Automaton.scanX ][ Automaton.scanY ] |= 0xff;
						}
					}
					Automaton.needsRedraw = true;
					markDirty();
					break;
				case 13:	// fill density
					fillDensity();
					break;
				case 12:	// randomise
					randomiseCells();
					markDirty();
					break;
				case 14:	// new rules
					reseed();
					break;
				case 17:
					// Each mode command switches the mode, sets Display.cacheKey to -1, rebuilds
					// both menus for the new mode, and reallocates the grid at the current size.
					// itemStateChanged always follows it with commands 4 and 14, which refill and
					// reseed the new grid.
					Automaton.mode = 1;
					Display.cacheKey = -1;
					refreshRules();
					refreshSizes();
					Automaton.allocateGrid( gridWidth, gridHeight );
					break;
				case 18:
					Automaton.mode = 0;
					Display.cacheKey = -1;
					refreshRules();
					refreshSizes();
					Automaton.allocateGrid( gridWidth, gridHeight );
					break;
				case 19:
					Automaton.mode = 2;
					Display.cacheKey = -1;
					refreshRules();
					refreshSizes();
					Automaton.allocateGrid( gridWidth, gridHeight );
					break;
				case 20:
					Automaton.mode = 3;
					Display.cacheKey = -1;
					refreshRules();
					refreshSizes();
					Automaton.allocateGrid( gridWidth, gridHeight );
					break;
				case 26:
					Automaton.mode = 4;
					Display.cacheKey = -1;
					refreshRules();
					refreshSizes();
					Automaton.allocateGrid( gridWidth, gridHeight );
					break;
				case 21:	// reset cells
					reseed();
					break;
				case 22:	// stop stepping
					stopStepping();
					break;
				case 23:	// apply typed size
					clearPeriod();
					// A width or height that fails to parse, or is under 1, falls back to 32 on its
					// own; the other value is still taken from its field.
					try { gridWidth = Integer.parseInt( widthField.getText() ); }
					catch( Exception e ) { gridWidth = 32; }
					try { gridHeight = Integer.parseInt( heightField.getText() ); }
					catch( Exception e ) { gridHeight = 32; }
					if( gridWidth < 1 )
						gridWidth = 32;
					if( gridHeight < 1 )
						gridHeight = 32;
					applySize();
					break;
				case 24:	// find period
					// The first press snapshots the grid with the current stepMask and starts
					// searching; a press during a search cancels it.
					if( periodSearching == 0 )
					{
						periodSearching = 1;
						ArrayUtil.markPeriod( Automaton.cells, Automaton.stepMask );
						findPeriodButton.setLabel( "Finding period" );
					}
					else
					{
						clearPeriod();
					}
					break;
				case 25:	// reset history
					resetAll();
					break;
				case 15:	// sample from
					// Setting the count and rebuilding the array in one command keeps
					// samples.length equal to sampleCount, which the sampling loop's wrap test
					// depends on.
					sampleCount = commands[cc].param1;
					initSamples();
					break;
				default:
					break;
			}
		}
		// The count is reset only after the whole batch has run. Commands handled in this pass
		// cannot queue more work except through the stroke re-queue below, and the lock keeps
		// other threads from queueing until then.
		commandCount = 0;
		
		// While a stroke is held, every batch ends by queueing a plot at the last position, so that
		// plot repeats on every pass of the worker loop.
		if( strokeActive != 0 )
			queueCommand( 1, lastx, lasty );
	}
	
	// Cancel period search
	public final static void clearPeriod()
	{
		// Resizes call this first, so a search started on the old grid does not continue on the
		// new one.
		periodSearching = 0;
		findPeriodButton.setLabel( "Find period" );
	}
	
	/**
	 * The grid is reallocated before it is repainted and reseeded. initSamples must come last
	 * because sample positions are chosen modulo the new width and height, and points picked for a
	 * larger grid would lie outside the new arrays.
	 */
	public final static void applySize()
	{
		Display.cacheKey = -1;
		Automaton.allocateGrid( gridWidth, gridHeight );
		setMidBits();
		reseed();
		initSamples();
	}
	
	/************************************************************/

	public final static synchronized void queueCommand( int type, int a, int b )
  	{
  		// When all 32 slots are full the command is dropped without notice; stop() waits for room
  		// before queueing its end command.
  		if( commandCount < 32 )
  		{
   			commands[commandCount].type = type;
   			commands[commandCount].param1 = a;
   			commands[commandCount].param2 = b;
   			commandCount++;
  		}
 	}
 	
	/**
	 * Label of the item from the latest item event, compared against each menu in turn.
	 */
	public static String eventItem;

	/**
	 * Event handler
	 */
	public final void itemStateChanged( ItemEvent e )
	{
		/* Grab the selected item */
		eventItem = (String) e.getItem();

		// fill
		if( fillChoice.valueFor( eventItem ) != -99 )
			fillMode = fillChoice.valueFor( eventItem );

		// brushes
		if( brushChoice.valueFor( eventItem ) != -99 )
			brushType = brushChoice.valueFor( eventItem );
		
		// display
		if( displayChoice.valueFor( eventItem ) != -99 )
		{
			// Display settings are written directly from the event thread rather than queued.
			Automaton.displayMode = displayChoice.valueFor( eventItem );
			Automaton.frameCounter = 0; // reset smear
			Automaton.needsRedraw = true;
		}
			
		// rules
		if( ruleChoice.valueFor( eventItem ) != -99 )
		{
			// The rule takes effect immediately, but reseeding with it is queued so that cell
			// rewriting happens on the worker.
			Automaton.rule = ruleChoice.valueFor( eventItem );
			queueCommand( 14, 0, 0 );
		}
			
		// sizes
		if( sizeChoice.valueFor( eventItem ) != -99 )
		{
			queueCommand( 5, sizeChoice.valueFor( eventItem ), 0 );
		}
		
		// show every X
		if( showChoice.valueFor( eventItem ) != -99 )
		{
			// Written directly; the worker's next paint test uses the new mask.
			showEvery = showChoice.valueFor( eventItem );
			Automaton.needsRedraw = true;
		}

		// noise
		if( noiseChoice.valueFor( eventItem ) != -99 )
		{
			Automaton.noiseRate = noiseChoice.valueFor( eventItem );
		}
			
		// delay; this and the two sample menus share labels such as "1", so they check the source
		if( e.getItemSelectable() == delayChoice.choice )
		{
			delayMillis = delayChoice.valueFor( eventItem );
		}

		// generation seeds
		if( e.getItemSelectable() == sampleChoice.choice )
			pointsPerGen = sampleChoice.valueFor( eventItem );

		// The worker reads the points while it samples, so they are rebuilt between generations.
		if( e.getItemSelectable() == sampleFromChoice.choice )
			queueCommand( 15, sampleFromChoice.valueFor( eventItem ), 0 );

		if( densityChoice.valueFor( eventItem ) != -99 )
		{
			// The density is stored now, and command 13 reshapes the grid to it between
			// generations.
			densityBits = densityChoice.valueFor( eventItem );
			queueCommand( 13, 0, 0 );
		}
		
		/* Checkboxes */
		if( eventItem == "Paused" )
		{
			queueCommand( 8, 0, 0 );
		}
		else if( eventItem == "Test native generator" )
		{
			// Test untainted generator without CAM data feed
			nativeTest ^= 1;
		}
		else if( eventItem == "Reverse" )
		{
			queueCommand( 10, 0, 0 );
		}
		else if( eventItem == "Triumphant" )
		{
			// Three commands queued in order: switch the mode and reallocate, start over with the
			// centre block, then reseed the rule bits into the new arrays.
			queueCommand( 26, 0, 0 );
			queueCommand( 4, 0, 0 );
			queueCommand( 14, 0, 0 );
		}
		else if( eventItem == "Q*Bert" )
		{
			queueCommand( 18, 0, 0 );
			queueCommand( 4, 0, 0 );
			queueCommand( 14, 0, 0 );
		}
		else if( eventItem == "Margolus" )
		{
			queueCommand( 17, 0, 0 );
			queueCommand( 4, 0, 0 );
			queueCommand( 14, 0, 0 );
		}
		else if( eventItem == "Star of David" )
		{
			queueCommand( 19, 0, 0 );		
			queueCommand( 4, 0, 0 );
			queueCommand( 14, 0, 0 );
		}
		else if( eventItem == "Wolfram" )
		{
			queueCommand( 20, 0, 0 );		
			queueCommand( 4, 0, 0 );
			queueCommand( 14, 0, 0 );
		}
	}
	
	/**
	 * Event handler
	 */
	public final void actionPerformed( ActionEvent e )
	{
		// Most buttons are matched by label, but the reset-history and period buttons are matched
		// by source, because the period button's label changes to "Finding period" or "Period =
		// n".
		String label = e.getActionCommand();
		Object o = e.getSource();
		
		// Restart buffers
		if( label.equals( "Restart" ) )
		{
			queueCommand( 4, 0, 0 );
		}
		else if( label.equals( "Randomise" ) )
		{
			queueCommand( 12, 0, 0 );
		}
		else if( label.equals( "Clear" ) )
		{
			queueCommand( 6, 0, 0 );
		}
		else if( label.equals( "Set" ) )
		{
			queueCommand( 11, 0, 0 );
		}
		else if( o.equals( resetHistoryButton ) )
		{
			queueCommand( 25, 0, 0 );
		}
		else if( o.equals( findPeriodButton ) )
		{
			queueCommand( 24, 0, 0 );
		}
		else if( label.equals( "Step" ) )
		{
			queueCommand( 7, 0, 0 );
		}
		else if( label.equals( "Resize" ) )
		{
			queueCommand( 23, 0, 0 );
		}
		else if( label.equals( "Reset cells" ) )
		{
			queueCommand( 21, 0, 0 );
		}
		else if( label.equals( "Cancel" ) )
		{
			// The Step button's label switches to "Cancel" while stepping, so one button sends
			// either command 7 or command 22.
			queueCommand( 22, 0, 0 );
		}
	}
	
	/* Update the "step" button state */
	public static void updateStepButton()
	{
		// Step can be used only while paused.
		boolean state = stepping != 0;
		stepButton.setEnabled( state );
	}
	
	/* Update the various control states */
	public static void updateControls()
	{
		// The editing controls are enabled only while paused, so they are locked for the whole of
		// a multi-step run.
		boolean v = stepping != 0;
		pausedBox.setEnabled( v );
		reverseBox.setEnabled( v );
		restartButton.setEnabled( v );
		clearButton.setEnabled( v );
		randomiseButton.setEnabled( v );
		setButton.setEnabled( v );
		resetCellsButton.setEnabled( v );
	}
	
	/* Draw a line with the current method */
	private final static void drawLine( int x1, int y1, int x2, int y2 )
	{
		// Places brush dabs along the segment from (x1,y1) toward (x2,y2). The dab count is the
		// integer distance plus 2, divided by the brush spacing, or that sum plus 2 when it does
		// not exceed the spacing, with a minimum of 2. Example: brush spacing 4 over a distance of
		// 30 gives d = 32 and 8 dabs 3.75 apart. The last dab stops one step short of (x2,y2).
		float xa = x1;
		float ya = y1;

		// spacing between brush dabs
		switch( brushType )
		{
			case 1:		// brush
				v = 4;
				break;
			case 2:		// toothbrush
				v = 16;
				break;
			case 3:		// aerosol
				v = 8;
				break;
			case 4:		// potato printing
				v = 12;
				break;
			default:
				v = 1;
				break;
		}

		float d = (int) ( Math.sqrt( ( ( x1 - x2 ) * ( x1 - x2 ) ) + ( ( y1 - y2 ) * ( y1 - y2 ) ) ) );
		d += 2;

		// Default spacing
		float num;
		// Short strokes get extra dabs: potato printing (spacing 12) over a distance of 5 gives d
		// = 7 and 9 dabs.
		if( d <= v )
			num = d + 2;
		else
			num = d / v;

		// Plot
		if( num < 2 )
			num = 2;
		float xdist = ( x2 - x1 ) / num;
		float ydist = ( y2 - y1 ) / num;

		for( int i = 0; i < ( (int) num ); i++ )
		{
			plot( (int) xa, (int) ya );
			xa += xdist;
			ya += ydist;
		}
	}
	
	// Apply the fill mode to a single cell
	private final static void paintCell( int xx, int yy )
	{
		// Grid coords
		cellX = ( xx >>> 1 ) % Automaton.width;
		cellY = ( yy >>> 1 ) % Automaton.height;
		
		// Mask?
		switch( Automaton.mode )
		{
			case 0:		// Q*Bert
			case 2:		// Star of David
			case 3:		// Wolfram
			case 4:		// Triumphant
				cellMask = 0x3F;			
				break;
			case 1:		// Margolus
				cellMask = 0x1;
				if( ( xx & 1 ) != 0 )	cellMask = cellMask << 1;
				if( ( yy & 1 ) != 0 )	cellMask = cellMask << 2;
				break;
			default:
				break;
		}
		
		switch( fillMode )
		{
			case 0:		// set
				Automaton.cells[cellX][cellY] |= cellMask;
				break;
			case 1:		// clear
				// -1 - cellMask equals ~cellMask, so only the masked bits are cleared.
				Automaton.cells[cellX][cellY] &= ( -1 - cellMask );
				break;
			case 2:		// randomise
				Automaton.cells[cellX][cellY] ^= ( random.nextInt() & cellMask );
				break;
			case 3:		// freeze
				// Freezing and melting use the same mask moved up by 8 bits, which is bits 8 to 13
				// for the full 0x3F mask.
				Automaton.cells[cellX][cellY] |= ( cellMask << 8 );
				break;
			case 4:		// melt
				Automaton.cells[cellX][cellY] &= ( -1 - ( cellMask << 8 ) );
				break;
			case 5:		// make uniform
				// Clears bits 16 to 31, which reseed fills in.
				Automaton.cells[cellX][cellY] &= 0xFFFF;
				break;
			case 6:		// make non-uniform
				if( Automaton.rule == 16 )
				{
					// 0xCCCC0000 limits the random XOR to bits 18, 19, 22, 23, 26, 27, 30 and 31.
					Automaton.cells[cellX][cellY] ^= ( random.nextInt() & 0xCCCC0000 );
				}
				else
				{
					Automaton.cells[cellX][cellY] ^= ( random.nextInt() & 0xCCCC0000 );
				}
				break;
			default:
				break;
		}
	}
	
	/* Draw to the specified point with the current brush */
	public static void drawTo( int x, int y )
	{
		// Draw a line between the two points
		drawLine( x, y, lastx, lasty );

		// Record last click
		lastx = x;
		// drawLine was given the new point first, so the dabs run from the new point back toward
		// the previous one.
		lasty = y;
		
		markDirty();
	}

	/* Plot at a point with the current brush */
	public static void plotAt( int x, int y )
	{
		plot( x, y );

		// Record last click
		lastx = x;
		lasty = y;
		
		markDirty();
	}
	
	/**
	 * Mark as requiring refresh iff paused
	 */
	public static void markDirty()
	{
		// The redraw flag is raised only while paused; while running, the next scheduled paint in
		// run shows the edit.
		if( stepping != 0 )
			Automaton.needsRedraw = true;
	}
	
	/* Plot finely - 1/2 size */
	public static void plot( int x, int y )
	{
		// Shift binds tighter than the comparison, so this tests (x>>1) >= width; points outside
		// the grid are ignored before any brush is applied.
		if( ( x < 0 ) || ( y < 0 ) || ( x >> 1 >= Automaton.width ) || ( y >> 1 >= Automaton.height ) )
			return;
			
		// Do according to brush mode
		switch( brushType )
		{
			case 0:																	// pencil
				paintCell( x, y );
				break;
			case 1:																	// brush
				plotCircle( x, y, 8, 0 );
				break;
			case 2:																	// toothbrush
				// The last argument is a random mask: with 31 a point is painted only when five
				// random bits are all zero (1 in 32), with 7 one in 8, and with 0 always.
				plotDiamond( x, y, 20, 31 );
				break;
			case 3:																	// aerosol
				plotDiamond( x, y, 10, 7 );
				break;
			case 4:																	// potato printing
				plotCircle( x, y, 16, 0 );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Diamond
	 */
	public static void plotDiamond( int xx, int yy, int size, int fill )
	{
		// Diamond splat
		for( x = -size; x < size; x++ )
		{
			// The loop counters are the shared static x and y, so nothing called inside this loop
			// may use them; paintCell only touches cellX, cellY and cellMask.
			for( y = -size; y < size; y++ )
			{
				// Random threshold
				if( ( random.nextInt() & fill ) != 0 )
					continue;

				// Range check...
				if( ( x + y > -size * 1.5 ) && ( x + y < size * 1.5 )
					&& ( x - y > -size * 1.5 ) && ( x - y < size * 1.5 ) )
				{
					// within the screen?
					if( xx + x >= 0 && xx + x >>> 1 < Automaton.width && yy + y >= 0 && yy + y >>> 1 < Automaton.height )
							paintCell( xx + x, yy + y );
				}
			}
		}
	}

	/**
	 * Plot a blob in the engine		
	 */
	public static void plotCircle( int xx, int yy, int size, int fill )
	{
		// Circle splat
		for( x = -size; x < size; x++ )
		{
			for( y = -size; y < size; y++ )
			{
				// Random threshold
				if( ( random.nextInt() & fill ) != 0 )
					continue;

				// Range check...
				if( ( x * x + y * y < size * size ) )
				{
					// inside screen?
					if( xx + x >= 0 && xx + x >>> 1 < Automaton.width && yy + y >= 0 && yy + y >>> 1 < Automaton.height )
						paintCell( xx + x, yy + y );
				}
			}
		}
	}

	/**
	 * Show a message on screen with an empty progress bar
	 */
	public static void showProgress( String msg )
	{
		R2D.msg = msg;
		lastPercent = 0;

		// The view's size in pixels, used to place the text and the bar; for a view 400 pixels
		// wide the font size is 20, and it never drops below 10.
		x = Automaton.width * Automaton.cellSize;
		y = Automaton.height * Automaton.cellSize;
		
		int fontSize = x / 20;
		fontSize = ( fontSize < 10 ) ? 10 : fontSize;
		
		// Erase first?
		if( Display.gfx != null )
		{
			Display.gfx.setColor( Color.black );
			Display.gfx.fillRect( 0, 0, 9999, 9999 );
			Display.gfx.setFont( new Font( "Helvetica", Font.BOLD, fontSize ) );
			Display.gfx.setColor( Color.white );
			Display.gfx.drawString( R2D.msg, x / 2 - fontSize * 4, y * 1/8 );
			
			// Progress
			Display.gfx.drawString( "Please be patient", x / 2 - fontSize * 4, y * 2/8 );
			// Outlines the empty bar at half the view's height and one sixteenth of its height
			// tall; showPercent fills it from the left.
			Display.gfx.drawRect( 0, y * 8 / 16, x - 1, y / 16 );
		}
		canvas.repaint();
	}
	
	// request a full redraw
	public static void refreshCanvas()
	{
		Automaton.needsRedraw = true;
		canvas.repaint();
	}

	public static void showPercent( int percent )
	{
		x = Automaton.width * Automaton.cellSize;
		y = Automaton.height * Automaton.cellSize;

		int fontSize = ( ( Automaton.width * Automaton.cellSize ) / 13 );
		fontSize = ( fontSize < 10 ) ? 10 : fontSize;

		if( Display.gfx != null )
		{
			Display.gfx.setFont( new Font( "Helvetica", Font.BOLD, fontSize ) );
			Display.gfx.setColor( Color.black );
			Display.gfx.fillRect( x * 2 / 5, y * 5 / 16, x / 5, y / 12 );

			Display.gfx.setColor( Color.white );
			Display.gfx.drawString( "" + percent + "%", x / 2 - fontSize * 1, y * 3 / 8 );

			// Fills only the new segment. With x = 400, going from 20% to 50% gives width 3 +
			// 30*400/100 = 123 starting at 83; at 100% the start moves so the fill ends 3 pixels
			// from the right edge.
			v = 3 + ( percent - lastPercent ) * x / 100;
			scratchB = 3 + x * lastPercent / 100;
			if( percent == 100 )
				scratchB = x - 3 - v;

			Display.gfx.setColor( Color.red );
			Display.gfx.fillRect( scratchB, y * 8 / 16 + 3, v, y / 16 - 4 );
		}
		lastPercent = percent;
		canvas.repaint();
	}
	
	/** Run as application */
	public static void main( String args[] )
	{
		R2D host = new R2D();
		// Set before the frame is built, since start() checks it to decide whether to resize.
		standalone = 1;
		new AppFrame( "Random2D", host, 760, 640 );
	}


	/** Applet support */
	public final String getAppletInfo()
	{
		return "Diffusion - cellular automata-based diffusion.";
	}

	public static void saveImage( String filename )
	{
		// The stream is closed by try-with-resources; any failure is printed and the method
		// returns normally.
		try( FileOutputStream fos = new FileOutputStream( filename ) )
		{
			ImageProducer ip = Display.image.getSource();
			ImageEncoder pie = new ImageEncoder( ip, fos, 0 );
			pie.encode();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public static void saveData( String filename )
	{
		// As with saveImage, a failure while writing is printed, which can leave a partly written
		// file behind.
		try( FileOutputStream fos = new FileOutputStream( filename ) )
		{
			DataOutputStream dos = new DataOutputStream( fos );
			// Local counters: the worker thread sets the static v and scratchB while this runs.
			int scratchB, v;

			// Exactly engine.limit bytes of the engine history are written, one per byte.
			scratchB = engine.limit;
			System.out.println( "LEN:" + scratchB );
			v = 0;
			while( v < scratchB )
			{
				dos.writeByte( engine.data[ v ] );
				v++;
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
}
