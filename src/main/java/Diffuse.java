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
import java.io.FileOutputStream;
import java.util.Random;

public class Diffuse extends Applet implements ActionListener, ItemListener, Runnable
  {
  public static Display
    canvas;

  public static Engine
    sampler;

  public static volatile Thread
    runner;

  public static int
    row, col, cellX, cellY, opMask,
    busy=0, progressPercent=-1, commandCount=0, lastX, lastY,
    stopRequested, strokeActive=0,
    sampleFromCount=67,
    sampling=1, samplesPerGen=64, bitDensity=512, // 256,410,512,614,758
    tmp, tmpMask, stepRequested=0, standalone=0, samplePos=0;

  public static volatile int
    runFinished;

  public static Sample
    currentSample, samplePath[];

  public static Command commands[];

  public static String
    progressMessage;

  public static long
    lastStatTime = 0, statTime = 0;

  public static final Color
    panelColor = new Color( 0xB0B0B0 );

  public static Panel
    timePanel, typePanel, eastPanel, southPanel, westPanel,
    brushPanel, clickPanel, displayPanel, sizePanel, noisePanel,
    generationPanel, restartPanel, pausePanel, clearPanel,
    setPanel, randomisePanel,
    resetPanel,
    sizeFieldsPanel, showPanel, sampleFromPanel, testPanel,
    proportionPanel, delayPanel, reversePanel, starPanel,
    densityPanel, samplePanel, stepPanel, algorithmPanel;

  public static Button
    restartButton, clearButton, resizeButton, stepButton,
    resetButton, setButton, randomiseButton;

  public static Checkbox
    pausedBox, reverseBox, nativeBox, margolusBox, qbertBox, starBox,
    firstGroupBox, secondGroupBox;

  public static OptionGroup
    typeMenu, sizeMenu, displayMenu,
    clickMenu, brushMenu,
    showMenu, noiseMenu,
    delayMenu, sampleMenu, sampleFromMenu, densityMenu;

  public static Label
    generationLabel, timeLabel,
    proportionLabel, sizeLabel, xLabel, yLabel;

  public static TextField
    heightField, widthField;

  public static Color
    grayColor = Color.gray;

  public static Font
    buttonFont = new Font( "Dialog", Font.BOLD, 12 );

  public static Random
    random = new Random();

  public static void main( String[] argv )
    {
    int w = 760, h = 640;
    Diffuse applet = new Diffuse();
    // start() checks this flag and resizes to 640 by 480.
    standalone = 1;
    new AppFrame( "Diffuse", applet, w, h );
    }

  public final String getAppletInfo()
    {
    return "Diffusion - cellular automata-based diffusion.";
    }

  public final void init()
    {
    }

  public final void start()
    {
    // The grid must exist before Display and the sampler are created, and before randomiseCells
    // and fillCenter below fill it.
    Automaton.mode = 0;
    Automaton.initialize(gridWidth, gridHeight);
    canvas = new Display(this);
    R2D.canvas = canvas;
    Automaton.canvas = canvas;

    R2D.stepping = 0;
    delayMs = 0;

    sampler = new Engine();
    Automaton.input = sampler;

    eastPanel = new Panel();
    eastPanel.setLayout( new GridLayout(0,1,0,0) );
    southPanel = new Panel();
    westPanel = new Panel();
    westPanel.setLayout( new GridLayout(0,1,0,0) );
    typePanel = new Panel();
    brushPanel = new Panel();
    clickPanel = new Panel();
    displayPanel = new Panel();
    sizePanel = new Panel();
    showPanel = new Panel();
    noisePanel = new Panel();
    reversePanel = new Panel();
    testPanel = new Panel();
    sampleFromPanel = new Panel();
    generationPanel = new Panel();
    timePanel = new Panel();
    randomisePanel = new Panel();
    restartPanel = new Panel();
    pausePanel = new Panel();
    stepPanel = new Panel();
    clearPanel = new Panel();
    setPanel = new Panel();
    resetPanel = new Panel();
    proportionPanel = new Panel();
    sizeFieldsPanel = new Panel();
    delayPanel = new Panel();
    samplePanel = new Panel();
    densityPanel = new Panel();
    algorithmPanel = new Panel();
    starPanel = new Panel();

    setBackground( Color.black );

    southPanel.setBackground( grayColor );
    westPanel.setBackground( Color.lightGray );
    eastPanel.setBackground( Color.lightGray );

    typeMenu = new OptionGroup(this);
    buildTypeMenu();

    brushPanel.add( new Label( "Use", Label.RIGHT ) );
    brushMenu = new OptionGroup(this);
    brushMenu.add( "a pencil", PENCIL );
    brushMenu.add( "a brush", BRUSH );
    brushMenu.add( "a toothbrush", TOOTHBRUSH );
    brushMenu.add( "an aerosol", AEROSOL );
    brushMenu.add( "potato printing", POTATO );
    brushMenu.choice.select( brushMenu.indexOf(brushType) );
    brushPanel.add( brushMenu.choice );

    clickPanel.setBackground( panelColor );
    clickPanel.add( new Label( "Click to", Label.RIGHT ) );
    clickMenu = new OptionGroup(this);
    clickMenu.add( "set", DRAW );
    clickMenu.add( "clear", ERASE );
    clickMenu.add( "randomise", SCRAMBLE );
    clickMenu.add( "freeze", FREEZE );
    clickMenu.add( "melt", MELT );
    clickMenu.add( "make uniform", UNIFORM );
    clickMenu.add( "make non-uniform", NON_UNIFORM );
    clickMenu.choice.select( clickMenu.indexOf(clickAction) );
    clickPanel.add( clickMenu.choice );

    displayPanel.add( new Label( "Display:", Label.RIGHT ) );
    displayMenu = new OptionGroup(this);
    displayMenu.add( "main", 0 );
    displayMenu.add( "h-smear", 2 );
    displayMenu.add( "v-smear", 3 );
    displayMenu.add( "plot 32", 4 );
    displayMenu.add( "plot 64", 5 );
    displayMenu.add( "plot 128", 6 );
    displayMenu.add( "plot 256", 7 );
    displayMenu.add( "freq", 8 );
    displayMenu.add( "freq (sort)", 9 );
    displayMenu.add( "types", 1 );
    displayMenu.choice.select( displayMenu.indexOf(Automaton.displayMode) );
    displayPanel.add( displayMenu.choice );

    CheckboxGroup cbg = new CheckboxGroup();
    firstGroupBox = new Checkbox( "", cbg, true );
    firstGroupBox.addItemListener( this );
    secondGroupBox = new Checkbox( "", cbg, true );
    secondGroupBox.addItemListener( this );

    sizeMenu = new OptionGroup(this);

    sizeLabel = new Label( "Size:", Label.RIGHT );
    xLabel = new Label( "X:", Label.RIGHT );
    yLabel = new Label( "Y:", Label.RIGHT );
    widthField = new TextField( "16", 0 );
    heightField = new TextField( "15", 0 );
    resizeButton = new Button( "Resize" );
    resizeButton.addActionListener( this );

    buildSizeMenu();
    buildSizeFields();

    showPanel.add( new Label( "Show", Label.RIGHT ) );
    showMenu = new OptionGroup(this);
    showMenu.add( "every frame", 0x000 );
    showMenu.add( "every other frame", 0x001 );
    showMenu.add( "one frame in four", 0x003 );
    showMenu.add( "one frame in eight", 0x007 );
    showMenu.add( "frames rarely", 0x00f );
    showMenu.add( "very few frames", 0x01f );
    showMenu.choice.select( showMenu.indexOf(R2D.showEvery) );
    showPanel.add( showMenu.choice );

    delayPanel.setBackground( panelColor );
    delayPanel.add( new Label( "Delay:", Label.RIGHT ) );
    delayMenu = new OptionGroup(this);
    delayMenu.add( "0", 0 );
    delayMenu.add( "1", 1 );
    delayMenu.add( "2", 2 );
    delayMenu.add( "5", 5 );
    delayMenu.add( "10", 10 );
    delayMenu.add( "20", 20 );
    delayMenu.add( "50", 50 );
    delayMenu.add( "100", 100 );
    delayMenu.add( "200", 200 );
    delayMenu.add( "500", 500 );
    delayMenu.choice.select( delayMenu.indexOf(delayMs) );
    delayPanel.add( delayMenu.choice );

    CheckboxGroup cbg2 = new CheckboxGroup();
    margolusBox = new Checkbox("Margolus", cbg2, true);
    qbertBox = new Checkbox("Q*Bert", cbg2, true);

    margolusBox.addItemListener( this );
    qbertBox.addItemListener( this );

    algorithmPanel.add( qbertBox );
    algorithmPanel.add( margolusBox );

    starBox = new Checkbox("Start of David", cbg2, true);
    starBox.addItemListener( this );
    starPanel.add( starBox );

    // In a CheckboxGroup only one box can be on, so without this call the last box constructed as
    // on would be the default.
    qbertBox.setState( true ); // set default

    noisePanel.add( new Label( "Noise level:", Label.RIGHT ) );
    noiseMenu = new OptionGroup( this );
    noiseMenu.add( "zero", -1 );
    noiseMenu.add( "very low", 0x01 );
    noiseMenu.add( "low", 0x03 );
    noiseMenu.add( "quite low", 0x07 );
    noiseMenu.add( "medium", 0x0f );
    noiseMenu.add( "quite high", 0x1f );
    noiseMenu.add( "high", 0x3f );
    noiseMenu.add( "very high", 0x7f );
    noiseMenu.choice.select( noiseMenu.indexOf(Automaton.noiseRate) );
    noisePanel.add( noiseMenu.choice );

    samplePanel.setBackground( panelColor );
    samplePanel.add( new Label( "Sample", Label.RIGHT ) );
    sampleMenu = new OptionGroup(this);
    sampleMenu.add( "1", 1 );
    sampleMenu.add( "2", 2 );
    sampleMenu.add( "4", 4 );
    sampleMenu.add( "8", 8 );
    sampleMenu.add( "16", 16 );
    sampleMenu.add( "32", 32 );
    sampleMenu.add( "64", 64 );
    sampleMenu.add( "128", 128 );
    sampleMenu.choice.select( sampleMenu.indexOf(samplesPerGen) );
    samplePanel.add( sampleMenu.choice );
    samplePanel.add( new Label( "points/gen", Label.LEFT ) );

    densityPanel.setBackground( panelColor );
    densityPanel.add( new Label( "Bit density:", Label.RIGHT ) );
    densityMenu = new OptionGroup(this);
    densityMenu.add( "25%", 256 );
    densityMenu.add( "40%", 410 );
    densityMenu.add( "50%", 512 );
    densityMenu.add( "60%", 614 );
    densityMenu.add( "75%", 758 );
    densityMenu.choice.select( densityMenu.indexOf(bitDensity) );
    densityPanel.add( densityMenu.choice );

    sampleFromPanel.add( new Label( "Sample from", Label.RIGHT ) );
    sampleFromMenu = new OptionGroup(this);
    sampleFromMenu.add( "131", 131 );
    sampleFromMenu.add( "97", 97 );
    sampleFromMenu.add( "67", 67 );
    sampleFromMenu.add( "31", 31 );
    sampleFromMenu.add( "13", 13 );
    sampleFromMenu.add( "7", 7 );
    sampleFromMenu.add( "3", 3 );
    sampleFromMenu.add( "1", 1 );
    sampleFromMenu.choice.select( sampleFromMenu.indexOf(sampleFromCount) );
    sampleFromPanel.add( sampleFromMenu.choice );
    sampleFromPanel.add( new Label( "points", Label.LEFT ) );

    reversePanel.setBackground( panelColor );
    reverseBox = new Checkbox("Reverse");
    reverseBox.addItemListener( this );
    reversePanel.add( reverseBox );

    generationPanel.add( new Label( "Generation:", Label.RIGHT ) );
    generationLabel = new Label( "0       ", Label.LEFT );
    generationPanel.add( generationLabel );
    timePanel.add( new Label( "Time/gen:", Label.RIGHT ) );
    timeLabel = new Label( "0  ", Label.LEFT );
    timePanel.add( timeLabel );
    proportionPanel.add( new Label( "Set proportion:", Label.RIGHT ) );
    proportionLabel = new Label( "0.000000000", Label.LEFT );
    proportionPanel.add( proportionLabel );

    nativeBox = new Checkbox("Test native generator");
    nativeBox.addItemListener( this );
    testPanel.add( nativeBox );

    stepButton = new Button( "Step" );
    stepButton.addActionListener( this );
    stepButton.setFont( buttonFont );
    stepPanel.setLayout( new BorderLayout(0,0) );
    stepPanel.add( stepButton );

    pausedBox = new Checkbox("Paused");
    pausedBox.addItemListener( this );
    pausePanel.add( pausedBox );

    randomisePanel.setBackground( panelColor );
    randomiseButton = new Button( "Randomise" );
    randomiseButton.addActionListener( this );
    randomiseButton.setFont( buttonFont );
    randomiseButton.setForeground( Color.red );
    randomisePanel.setLayout( new BorderLayout(0,0) );
    randomisePanel.add( randomiseButton );

    restartButton = new Button( "Restart" );
    restartButton.addActionListener( this );
    restartButton.setFont( buttonFont );
    restartButton.setForeground( Color.red );
    restartPanel.setLayout( new BorderLayout(0,0) );
    restartPanel.add( restartButton );

    resetButton = new Button( "Reset cells" );
    resetButton.addActionListener( this );
    resetButton.setFont( buttonFont );
    resetButton.setForeground( Color.red );
    resetPanel.setLayout( new BorderLayout(0,0) );
    resetPanel.add( resetButton );

    setPanel.setBackground( panelColor );
    setButton = new Button( "Set" );
    setButton.addActionListener( this );
    setButton.setFont( buttonFont );
    setButton.setForeground( Color.red );
    setPanel.setLayout( new BorderLayout(0,0) );
    setPanel.add( setButton );


    clearButton = new Button( "Clear" );
    clearButton.addActionListener( this );
    clearButton.setFont( buttonFont );
    clearButton.setForeground( Color.red );
    clearPanel.setLayout( new BorderLayout(0,0) );
    clearPanel.add( clearButton );

    setLayout( new BorderLayout(0,0) );
    add( "East", eastPanel );
    add( "South", southPanel );
    add( "West", westPanel );
    add( "Center", canvas );

    westPanel.add( typePanel );
    westPanel.add( brushPanel );
    westPanel.add( clickPanel );
    westPanel.add( displayPanel );
    westPanel.add( sizePanel );

    westPanel.add( sizeFieldsPanel );
    westPanel.add( showPanel );

    westPanel.add( delayPanel );

    westPanel.add( noisePanel );

    westPanel.add( reversePanel );
    westPanel.add( testPanel );
    westPanel.add( samplePanel );

    westPanel.add( sampleFromPanel );

    eastPanel.add( resetPanel );
    eastPanel.add( clearPanel );
    eastPanel.add( setPanel );
    eastPanel.add( randomisePanel );
    eastPanel.add( restartPanel );
    eastPanel.add( stepPanel );
    eastPanel.add( pausePanel );

    westPanel.add( densityPanel );

    westPanel.add( algorithmPanel );
    westPanel.add( starPanel );


    southPanel.add( generationPanel );
    southPanel.add( timePanel );
    southPanel.add( proportionPanel );

    updateStepButton();

    // Command slots are allocated once and reused by queueCommand. They must exist before the
    // runner starts.
    commands = new Command[32];
    for (int loop=0; loop<32; loop++)
      commands[loop] = new Command(0,0,0);

    randomiseCells();
    fillCenter();
    canvas.refreshCanvas();

    Automaton.paint(Display.gfx);

    runner = new Thread(this);
    runner.start();

    if ( standalone != 0 )
      resize(640, 480);
    }

  public final void stop()
    {
    // The runner stops only through the queue, so STOP is handled after any commands already
    // waiting. A full queue would drop it, so it waits for room first.
    while (commandCount==32 && runner.isAlive())
      Thread.yield();
    queueCommand(STOP, 0, 0);

    Thread.yield();

    // Waits for run() to leave its loop before the components it uses are removed, unless the
    // runner has died.
    while (runFinished==0 && runner.isAlive())
      System.out.print("Apologies! ");

    removeAll();
    }


  public final void run()
    {
    stopRequested = 0; runFinished = 0;
    while (stopRequested==0)
      {
      if (R2D.stepping==0)
        {
        // phaseOne is +1 or -1, set by REVERSE as 1 - 2*phaseZero, so the generation count
        // runs backwards in reverse mode. It also drives the frame mask test below.
        Automaton.generation += Automaton.phaseOne;

        if (R2D.nativeTest==0)
          {
          Automaton.step();

          // Swap the current and the next cell buffers
          Automaton.spareGrid = Automaton.cells;
          // spareGrid only holds the old reference during the exchange. From here on, cells is
          // the buffer that sampling, drawing and all the edit commands read and write.
          Automaton.cells = Automaton.nextCells;
          Automaton.nextCells = Automaton.spareGrid;
          }

        if (sampling != 0)
          {
          // Takes samplesPerGen readings per generation along a fixed ring of sampleFromCount
          // points. With 64 readings from 67 points, the start position moves back by 3 each
          // generation. With 128 readings, some points are read twice in one generation.
          for (tmp=samplesPerGen; --tmp>=0;)
            {
            // samplePos wraps at sampleFromCount, which is the length makeSamplePath gives
            // samplePath, so the two must change together.
            currentSample = samplePath[samplePos++];
            if (samplePos >= sampleFromCount)
              samplePos = 0;

            // A grid reading is the masked bit value, 1, 2, 4 or 8 when set, not 0 or 1. The
            // native test instead feeds single random bits, and the grid stays frozen because
            // step() and the swap are skipped.
            if (R2D.nativeTest==0)
              sampler.feed(Automaton.cells[currentSample.row][currentSample.col] & currentSample.mask);
            else
              sampler.feed(random.nextInt() & 0x01);
            }
          }

        // Support single-step operation
        if (stepRequested>0)
          {
          // STEP clears R2D.stepping and sets stepRequested, so exactly one generation runs before the
          // loop pauses again, and needsRedraw lets this pass draw it. Commands are handled after this
          // check, so a step queued now takes effect on the next pass.
          stepRequested = 0;
          R2D.stepping = 1;
          Automaton.needsRedraw = true;
          }
        }

      // Commands from the event thread are applied here, between generations, so queued grid edits
      // never interleave with step() or sampling.
      if (commandCount!=0)
        processCommands();


      // R2D.showEvery is a mask of the form 2^k-1, so a frame is shown when generation is a multiple
      // of 2^k; 0x003 shows one generation in four. The test still holds when generation goes
      // negative in reverse.
      if ((Automaton.generation & R2D.showEvery)==0)
        {
        // While paused, the image is redrawn only when needsRedraw has been raised by a step, an edit or
        // a view change, or while a progress message is up.
        if (R2D.stepping==0 || Automaton.needsRedraw || busy!=0)
          Automaton.paint(Display.gfx);

        canvas.repaint();

        // Back off
        if (delayMs > 0)
          {
          try
            { Thread.sleep(delayMs); }
          catch (InterruptedException ie)
            {}
          }

        updateStats();

        Thread.yield();
        }
      }

    runFinished = 1; Thread.yield();
    }

  private static final void updateStats()
    {
    generationLabel.setText(""+Automaton.generation);

    // Timing is averaged over at least 16 generations, because masks below 0xE are widened to 0xF.
    // The label is milliseconds per generation: 800 ms across 16 generations gives 50.
    if (R2D.showEvery<0xE)
      tmp = 0xF;
    else
      tmp = R2D.showEvery;

    if ((Automaton.generation & tmp)==0)
      {
      statTime = System.currentTimeMillis();
      timeLabel.setText(""+((statTime-lastStatTime)/(tmp+1)));
      lastStatTime = statTime;
      // This is computed in double, so before any sample has been taken it shows NaN rather than
      // throwing.
      proportionLabel.setText(""+((double)sampler.filled/sampler.total));
      }
    }

  /**
   * This runs on the runner thread only. Commands run in queue order, so a mode change queued
   * before RESTART and NEW_RULES is in force when the grid is refilled. It holds the queue's
   * lock, so no command is queued between the last one run and the reset of the count.
   */
  private static final synchronized void processCommands()
    {
    for (int loop=0; loop<commandCount; loop++)
      {
      Command cmd = commands[loop];

      switch(cmd.type)
        {
        // button #1
        case(DRAW_AT):
          drawAt(cmd.param1, cmd.param2 );
          break;

        // drag in progress
        case(DRAW_TO):
          drawTo(cmd.param1, cmd.param2);
          break;

        // remember the mouse position
        case(SET_POSITION):
          lastX = cmd.param1; lastY = cmd.param2;
          break;

        case(RESTART):
          fillCenter();
          Automaton.clearHistogram();
          R2D.markDirty();
          break;

        case(MENU_SIZE):
          // Menu sizes are square, so height follows width. The sample path is rebuilt because its
          // points were drawn within the old grid bounds.
          gridWidth = cmd.param1;
          gridHeight = gridWidth;
          Automaton.allocateGrid( gridWidth, gridHeight );
          fillCenter();
          makeSamplePath();
          break;

        case(CLEAR):
          Automaton.clearCells();
          resetSampler();
          break;

        case(STEP):
          R2D.stepping = 0;
          stepRequested = 2;
          break;

        case(STOP):
          stopRequested = 1;
          break;

        case(REVERSE):
          Automaton.phaseZero ^= 1;
          // phaseZero alternates between 0 and 1, giving phaseOne +1 then -1.
          Automaton.phaseOne = 1 - 2 * Automaton.phaseZero;
          Automaton.updateTiles();
          break;

        case(SET_ALL):
          // Sets the low eight bits of every cell over the width by height range, then
          // restarts the statistics.
          for (Automaton.scanX=Automaton.width; Automaton.scanX-->0;)
            for (Automaton.scanY=Automaton.height; Automaton.scanY-->0;)
              Automaton.cells[Automaton.scanX][Automaton.scanY] |= 0xFF;

          Automaton.needsRedraw = true;
          resetSampler();
          break;

        case(RANDOMISE):
          scrambleLowBits();
          R2D.markDirty();
          break;

        case(BITPERCENT):
          applyDensity();
          break;

        case(NEW_RULES):
          randomiseCells();
          break;

        case(MARGOLUSMODE):
          Automaton.mode = 1;
          Display.cacheKey = -1; // force repaint
          buildTypeMenu();
          buildSizeMenu();
          break;

        case(QBERTMODE):
          Automaton.mode = 0;
          Display.cacheKey = -1; // force repaint
          buildTypeMenu();
          buildSizeMenu();
          break;

        case(STARMODE):
          Automaton.mode = 2;
          Display.cacheKey = -1;
          buildTypeMenu();
          buildSizeMenu();
          break;

        case(TYPED_SIZE):
          Display.cacheKey = -1;

          // Unparsable text, or a size under 1, falls back to 32 in that direction.
          try {gridWidth = Integer.parseInt( widthField.getText() );}
          catch (Exception e) {gridWidth=32;}
          try {gridHeight = Integer.parseInt( heightField.getText() );}
          catch (Exception e) {gridHeight=32;}
          if (gridWidth<1) gridWidth=32;
          if (gridHeight<1) gridHeight=32;

          Automaton.allocateGrid( gridWidth, gridHeight );
          fillCenter();
          makeSamplePath();
          break;

        case(RESET_CELLS):
          randomiseCells();
          break;

        case(SAMPLEFROM):
          sampleFromCount = cmd.param1;
          makeSamplePath();
          break;
        }
      }

    commandCount = 0;
    // While a stroke is held, the last mouse position is requeued, so painting continues at that
    // spot every generation even if the mouse does not move.
    if (strokeActive!=0)
      queueCommand( DRAW_AT, lastX, lastY );
    }

  // queue a command to be processed by the thread
  public static final synchronized void queueCommand( int type, int first, int second )
    {
    // The queue holds at most 32 commands. Further ones are dropped without notice until the
    // runner drains it.
    if (commandCount<32)
      {
      commands[commandCount].type = type;
      commands[commandCount].param1 = first;
      commands[commandCount].param2 = second;
      commandCount++;
      }
    }

  // IMPLEMENT ITEM_LISTENER INTERFACE
  public final void itemStateChanged(ItemEvent e)
    {
    // -99 marks a label that is not in that menu, so each menu below reacts only to its own items.
    // The delay, sample and sample-from menus share labels such as "1", so they check the source.
    if ( clickMenu.valueFor((String)e.getItem()) != -99 )
      clickAction = clickMenu.valueFor((String)e.getItem());

    if ( brushMenu.valueFor((String)e.getItem()) != -99 )
      brushType = brushMenu.valueFor((String)e.getItem());

    if ( displayMenu.valueFor((String)e.getItem()) != -99 )
      {
      Automaton.displayMode = displayMenu.valueFor((String)e.getItem());
      Automaton.frameCounter = 0;
      Automaton.needsRedraw = true;
      }

    if ( typeMenu.valueFor((String)e.getItem()) != -99 )
      {
      Automaton.rule = typeMenu.valueFor((String)e.getItem());
      // Grid changes go through the queue so the runner applies them between generations; the new
      // type starts from a fresh random grid.
      queueCommand(NEW_RULES, 0, 0);
      }

    if ( sizeMenu.valueFor((String)e.getItem()) != -99 )
      {
      queueCommand( MENU_SIZE, sizeMenu.valueFor((String)e.getItem()), 0 );
      }

    if ( showMenu.valueFor((String)e.getItem()) != -99 )
      {
      R2D.showEvery = showMenu.valueFor((String)e.getItem());
      Automaton.needsRedraw = true;
      }

    if ( noiseMenu.valueFor((String)e.getItem()) != -99 )
      Automaton.noiseRate = noiseMenu.valueFor((String)e.getItem());

    if ( e.getItemSelectable() == delayMenu.choice )
      delayMs = delayMenu.valueFor((String)e.getItem());

    if ( e.getItemSelectable() == sampleMenu.choice )
      samplesPerGen = sampleMenu.valueFor((String)e.getItem());

    // The runner reads the path while it samples, so it is rebuilt between generations.
    if ( e.getItemSelectable() == sampleFromMenu.choice )
      queueCommand( SAMPLEFROM, sampleFromMenu.valueFor((String)e.getItem()), 0 );

    if ( densityMenu.valueFor((String)e.getItem()) != -99 )
      {
      bitDensity = densityMenu.valueFor((String)e.getItem());
      queueCommand( BITPERCENT, 0, 0 );
      }

    // Pause and the native test toggle their flags directly instead of queueing, and the runner
    // picks them up on its next pass.
    if ( e.getItem() == "Paused" )
      {
      R2D.stepping ^= 1;
      updateStepButton();
      }

    if ( e.getItem() == "Test native generator" )
      R2D.nativeTest ^= 1;

    if ( e.getItem() == "Reverse" )
      queueCommand(REVERSE,0,0);

    if ( e.getItem() == "Q*Bert" )
      {
      // The mode change comes first, so buildTypeMenu has adjusted rule before the grid is
      // refilled and randomised. Each switch uses three of the 32 queue slots.
      queueCommand(QBERTMODE,0,0);
      queueCommand(RESTART, 0, 0);
      queueCommand(NEW_RULES,0,0);
      }

    if ( e.getItem() == "Margolus" )
      {
      queueCommand(MARGOLUSMODE,0,0);
      queueCommand(RESTART, 0, 0);
      queueCommand(NEW_RULES,0,0);
      }

    if ( e.getItem() == "Start of David" )
      {
      queueCommand(STARMODE,0,0);
      queueCommand(RESTART, 0, 0);
      queueCommand(NEW_RULES,0,0);
      }
  }


  // The step button is only enabled while paused.
  public static void updateStepButton()
    {
    if (R2D.stepping!=0) stepButton.setEnabled(true);
      else stepButton.setEnabled(false);
    }

  // IMPLEMENT ACTION_LISTENER INTERFACE
  public final void actionPerformed(ActionEvent e)
    {
    String arg = e.getActionCommand();

      if (arg.equals("Restart"))
        queueCommand(RESTART,0,0);

    else if (arg.equals("Randomise"))
      queueCommand(RANDOMISE,0,0);

    else if (arg.equals("Clear"))
      queueCommand(CLEAR,0,0);

    else if (arg.equals("Set"))
      queueCommand(SET_ALL,0,0);

    else if (arg.equals("Step"))
      queueCommand(STEP,0,0);

    else if (arg.equals("Resize"))
      queueCommand(TYPED_SIZE,0,0);

    else if (arg.equals("Reset cells"))
      queueCommand(RESET_CELLS,0,0);
    }


  ///////////////////////////////////////////////////////////////////////////////////
  // Interaction: when the mouse button is pressed, one point is drawn immediately //
  // and further points are drawn while the button is held. During a drag,         //
  // drawLine interpolates between successive coordinates.                         //
  ///////////////////////////////////////////////////////////////////////////////////

  private static final void drawLine( int x0, int y0, int x1, int y1 )
    {
    float qx = x0, qy = y0, step, stepX, stepY;

    switch (brushType)
      {
      case BRUSH:
        tmp=4; break;
      case TOOTHBRUSH:
        tmp=16; break;
      case AEROSOL:
        tmp=8; break;
      case POTATO:
        tmp=12; break;
      default: // PENCIL...
        tmp=1;
      }

    // The point count grows with the drag distance, is divided by the brush spacing and is at
    // least 2. A pencil dragged 10 gives 12 points; a brush (spacing 4) dragged 30 gives 32/4 = 8.
    // Points run from the new position toward the previous one and stop one step short of it.
    step = (int)Math.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1))+2;
    if (step <= tmp)
      step += 2.0F;
    else
      step /= tmp;

    if (step<2) step=2;
    stepX = (x1-x0)/step; stepY = (y1-y0)/step;
    for (int loop=0; loop<(int)step; loop++)
      {
      plotPoint((int)qx,(int)qy);
      qx+=stepX; qy+=stepY;
      }
    }

  // Interaction subroutine: Draws a pixel. Called repeatedly along straight line.
  private static final void plotCell(int x, int y)
    {
    // Each cell covers a 2 by 2 block of positions, and coordinates past the grid wrap round by
    // the modulo. For example, x=5, y=3 lands on cell [2][1].
    cellX = (x>>>1) % Automaton.width;
    cellY = (y>>>1) % Automaton.height;

    // In mode 1, each of the four positions in a block owns one bit: x odd shifts by 1 and y
    // odd by 2, so x=5, y=3 gives bit 8. Other modes act on the low six bits of the whole
    // cell.
    if (Automaton.mode != 1)
      opMask = 0x3F;
    else
      {
      opMask = 0x01;
      if ((x&0x01)!=0) opMask <<= 1;
      if ((y&0x01)!=0) opMask <<= 2;
      }

    switch(clickAction)
      {
      case DRAW:
        Automaton.cells[cellX][cellY] |= opMask;
        break;

      case ERASE:
        // In int arithmetic, 0xFFFFFFFF - opMask equals ~opMask, so only the selected bits are
        // cleared.
        Automaton.cells[cellX][cellY] &= 0xFFFFFFFF - opMask;
        break;

      case(SCRAMBLE):
        Automaton.cells[cellX][cellY] ^= random.nextInt() & opMask;
        break;

      case FREEZE:
        // FREEZE and MELT act on the same bit pattern moved up eight places, which is bits 8 to 13
        // for the 0x3F mask.
        Automaton.cells[cellX][cellY] |= opMask << 0x08;
        break;

      case MELT:
        Automaton.cells[cellX][cellY] &= 0xFFFFFFFF - (opMask << 0x08);
        break;

      case UNIFORM:
        // UNIFORM drops the upper sixteen bits and keeps the rest; NON_UNIFORM below refills them
        // at random.
        Automaton.cells[cellX][cellY] &= 0xFFFF;
        break;

      case NON_UNIFORM:
        // Randomise the upper sixteen bits
        Automaton.cells[cellX][cellY] ^= random.nextInt() & 0xFFFF0000;
        break;
      }
    }

  public static void drawTo(int x, int y)
    {
    drawLine(x,y,lastX,lastY);
    lastX=x; lastY=y;
    R2D.markDirty();
    }

  public static void drawAt(int x, int y)
    {
    plotPoint(x,y);
    lastX=x; lastY=y;
    R2D.markDirty();
    }

  public static void plotPoint(int x, int y)
    {
    // Bounds are in positions, two per cell, so the limits are twice width and height. Points
    // off the grid are ignored, not wrapped.
    if ((x<0)||(y<0)) return;
    if ((x>>1)>=Automaton.width) return;
    if ((y>>1)>=Automaton.height) return;

    switch ( brushType )
      {
      case( TOOTHBRUSH ):
        plotDiamond(x, y, 20, 0x1F);
        break;
      case( AEROSOL ):
        plotDiamond(x, y, 10, 0x07);
        break;
      case(BRUSH):
        plotCircle(x, y, 8, 0x0);
        break;
      case(POTATO):
        plotCircle(x, y, 16, 0 );
        break;
      case(PENCIL):
        plotCell(x, y);
        break;
      }
    }

  public static void plotDiamond(int px, int py, int size, int mask)
    {
    // Scans a 2*size square and keeps only offsets with |row+col| and |row-col| under 1.5*size,
    // which cuts the corners into an octagon. Each kept point is plotted with probability
    // 1/(mask+1): 1 in 32 for the toothbrush, 1 in 8 for the aerosol. row and col here are the
    // shared static fields, so callers must not rely on them across this call.
    for ( row=-size; row<size; row++ )
      for ( col=-size; col<size; col++ )
        if ( (random.nextInt() & mask)==0 && row+col > size*(-1.5) && row+col < size*1.5 && row-col > size*(-1.5) && row-col < size*1.5)
          if ( px+row>=0 && (px+row)>>>1 < Automaton.width && py+col>=0 && (py+col)>>>1 < Automaton.height )
            plotCell( px+row, py+col);
    }

  public static void plotCircle(int px, int py, int size, int mask)
    {
    // This is the same scan as plotDiamond, but over a disc of radius size; mask 0 plots every
    // point.
    for ( row=-size; row<size; row++ )
      for ( col=-size; col<size; col++ )
        if ( (random.nextInt() & mask)==0 && row*row + col*col < size*size )
          if ( px+row>=0 && (px+row)>>>1 < Automaton.width && py+col>=0 && (py+col)>>>1 < Automaton.height )
            plotCell( px+row, py+col);
    }



  /**
   * Points are chosen with replacement, so a ring may repeat a point. Rows and columns avoid the
   * outer cells where the grid is at least 3 cells that way; a narrower grid uses all its cells.
   */
  public static void makeSamplePath()
    {
    samplePos = 0;

    samplePath = new Sample[sampleFromCount];

    for (int loop=0; loop<sampleFromCount;)
      {
      // >>> 1 makes the random value non-negative, so % cannot produce a negative index.
      row = (Automaton.width > 2) ? (random.nextInt() >>> 1) % (Automaton.width - 2) + 1 : (random.nextInt() >>> 1) % Automaton.width;
      col = (Automaton.height > 2) ? (random.nextInt() >>> 1) % (Automaton.height - 2) + 1 : (random.nextInt() >>> 1) % Automaton.height;

      // select one of the four bits of the block
      tmp = 1 << (random.nextInt() & 0x03);
      samplePath[loop++] = new Sample(row, col, tmp);
      }
    }

  public static void randomiseCells()
    {
    Automaton.buildTables();

    // Only bits 16-19 and 24-27 get random values; the rest of the upper half is cleared and the
    // lower sixteen bits are kept.
    for (row = Automaton.width; row-->0;)
      for (col = Automaton.height; col-->0;)
        Automaton.cells[row][col] = (random.nextInt() & 0x0F0F0000) | (Automaton.cells[row][col] & 0x0000FFFF);

    resetSampler();
    makeSamplePath();
    Automaton.needsRedraw = true;
    }


  // Randomly set or clear bits until the required density is reached
  public static void applyDensity()
    {
    int minX = 0;
    int maxX = Automaton.width<<1;
    int minY = 0;
    int maxY = Automaton.height<<1;

    // There are four bit positions per cell, so a 16 by 16 grid has 32*32 = 1024 positions.
    int target = (maxX - minX) * (maxY - minY);

    int actual = 0;
    for (row = maxX; row-->minX;)
      for (col = maxY; col-->minY;)
        if (getBit(row, col)!=0) actual++;

    // Skip if already at correct density
    int bitBalance = ((target*bitDensity)>>10) - actual;
    // The wanted set count is target*bitDensity/1024. For example, 1024 positions at 512 wants 512
    // set, so with 600 set, 88 random set bits are cleared. The retry loops always end because the
    // menu keeps bitDensity at or below 758, so enough positions of the needed kind exist.
    // target*bitDensity is an int product, which fits while target stays under about 2.8 million.
    if (bitBalance>0)
      for ( ; bitBalance-->0; )
        {
        do
          {
          row = (random.nextInt() >>> 1) % (maxX - minX) + minX;
          col = (random.nextInt() >>> 1) % (maxY - minY) + minY;
          }
        while (getBit(row, col)!=0);
        setBit(row,col,1);
        }
    else if (bitBalance<0)
      for ( ; bitBalance++<0; )
        {
        do
          {
          row = (random.nextInt() >>> 1) % (maxX - minX) + minX;
          col = (random.nextInt() >>> 1) % (maxY - minY) + minY;
          }
        while (getBit(row, col)==0);
        setBit(row,col,0);
        }
    }

  // Read a bit
  public static int getBit(final int xPos, final int yPos)
    {
    // Returns the masked bit value, 1, 2, 4 or 8, not 0 or 1, and callers only test it against
    // zero. The layout matches plotCell: x odd selects bit 2, y odd bit 4, and both together bit
    // 8.
    tmp = Automaton.cells[xPos>>1][yPos>>1];
    tmpMask = 1;
    if ((xPos&01)==1) tmpMask<<=1;
    if ((yPos&01)==1) tmpMask<<=2;
    return (tmp & tmpMask);
    }

  // Set a bit
  public static void setBit(final int xPos, final int yPos, final int value)
    {
    // Like getBit, this works through the shared tmp and tmpMask fields, so it must not run on two
    // threads at once.
    tmp = Automaton.cells[xPos>>1][yPos>>1];

    tmpMask = 0x01;
    if ((xPos&0x01)==1) tmpMask<<=0x01;
    if ((yPos&0x01)==1) tmpMask<<=0x02;
    tmp &= 0xFFFFFFFF - tmpMask;

    if (value!=0) tmp |= tmpMask;
    Automaton.cells[xPos>>1][yPos>>1] = tmp;
    }

  // Restart the statistics and the generation count
  public static void resetSampler()
    {
    sampler.reset();

    Automaton.generation = 0;
    Automaton.frameCounter = 0;
    }


  // Zero out the rightmost eight bits in each cell
  public static void clearLowBits()
    {
    for (row = Automaton.width; row-->0;)
      for (col = Automaton.height; col-->0;)
        Automaton.cells[row][col] = Automaton.cells[row][col] & 0xFFFFFF00;
    }

  // Randomise the rightmost eight bits in each cell
  public static void scrambleLowBits()
    {
    // The low eight bits become random, then applyDensity brings the count of the four sampled
    // bits back to the chosen density.
    clearLowBits();

    for (row = Automaton.width; row-->0;)
      for (col = Automaton.height; col-->0;)
        Automaton.cells[row][col] ^= random.nextInt() & 0xFF;

    applyDensity();
    }

  // Fill in the middle few bits
  public static void fillCenter()
    {
    clearLowBits();

    // Fills the central square from 14.6% to 85.4% of each side, about half the area since 0.708²
    // is about 0.50. With width 64, rows 9 through 53 are filled. applyDensity then adjusts the
    // whole grid to the chosen density.
    for (row = (int)(Automaton.width * 0.854); row-->(Automaton.width * 0.146);)
      for (col =(int)(Automaton.height * 0.854); col-->(Automaton.height * 0.146);)
        Automaton.cells[row][col] |= 0xFF;

    applyDensity();
    }

  ////////////////////
  // BUILD THE MENU //
  ////////////////////

  // Type menu must be rebuilt when the mode is changed
  public static void buildTypeMenu()
    {
    // Outside Margolus, only the type ids offered in that menu are kept. Anything else falls back
    // to -2, so the selection below finds an entry.
    if (Automaton.mode!=1)
      switch(Automaton.rule)
        {
        case(-4):
          if (Automaton.mode==2) Automaton.rule = -2;
          break;
        case(8):
          if (Automaton.mode==0) Automaton.rule = -2;
          break;
        case(-3):
        case(-1):
        case(2):
        case(3):
        case(13):
          break;
        default:
          Automaton.rule = -2;
        }

    typePanel.removeAll();
    typePanel.setBackground( panelColor );
    typePanel.add( new Label( "Type:", Label.RIGHT ) );

    // Populate selector
    typeMenu.clear();
    typeMenu.add( "Non-uniform gas", -2 );
    typeMenu.add( "Lichen I", -1 );
    typeMenu.add( "Lichen II", -3 );

    if (Automaton.mode!=2)
      typeMenu.add( "Ultra noise", -4 );
    if (Automaton.mode==1)
      {
      typeMenu.add( "Bounce gas I", 3 );
      typeMenu.add( "Bounce gas II", 4 );
      typeMenu.add( "String thing", 1 );
      typeMenu.add( "String thing II", 7 );
      typeMenu.add( "Rotations I", 9 );
      typeMenu.add( "Rotations II", 10 );
      typeMenu.add( "Rotations III", 11 );
      typeMenu.add( "BBM", 2 );
      }
    else
      {
      typeMenu.add( "Gaseous", 3 );
      typeMenu.add( "Universal computation", 2 );
      }

    if (Automaton.mode==1)
      {
      typeMenu.add( "HPP-GAS", 0 );
      typeMenu.add( "CRITTERS", 5 );
      typeMenu.add( "TRON", 6 );
      }

    if (Automaton.mode!=0)
      typeMenu.add( "SWAP-ON-DIAG", 8 );

    typeMenu.add( "Still life", 13 );

    typeMenu.choice.select( typeMenu.indexOf(Automaton.rule) );
    typePanel.add( typeMenu.choice );
    }

  // Size menu must be rebuilt when the mode changes
  public static void buildSizeMenu()
    {
    // The suffix stays x6 for mode 2.
    String str = "(x6)";

    sizePanel.removeAll();
    sizeMenu.clear();

    sizePanel.setBackground( panelColor );
    sizePanel.add( sizeLabel );

    switch (Automaton.mode)
      {
      case(0): str = "(x3)"; break;
      case(1): str = "(x4)"; break;
      }

    sizeMenu.add( "8x8 "+str, 8 );
    sizeMenu.add( "16x16 "+str, 16 );
    sizeMenu.add( "32x32 "+str, 32 );
    sizeMenu.add( "64x64 "+str, 64 );
    sizeMenu.add( "128x128 "+str, 128 );
    sizeMenu.add( "256x256 "+str, 256 );

    sizeMenu.choice.select( sizeMenu.indexOf(gridWidth) );
    sizePanel.add( sizeMenu.choice );
    }

  // Lay out the width and height fields and the resize button
  public static void buildSizeFields()
    {
    sizeFieldsPanel.removeAll();
    sizeFieldsPanel.setBackground( panelColor );

    sizeFieldsPanel.add( xLabel );
    sizeFieldsPanel.add( widthField );

    sizeFieldsPanel.add( yLabel );
    sizeFieldsPanel.add( heightField );

    sizeFieldsPanel.add( resizeButton );
    }

  public static void showMessage( String str )
    {
    busy = 1;
    progressMessage = str;
    progressPercent = 0;

    row = Automaton.width*Automaton.cellSize;
    col = Automaton.height*Automaton.cellSize;

    int size = row / 20;
    if (size < 10) size = 10;

    if (Display.gfx!=null)
      {
      Display.gfx.setColor( Color.black );
      Display.gfx.fillRect( 0, 0, 9999, 9999 );
      Display.gfx.setFont( new Font( "Helvetica", Font.BOLD, size ) );
      Display.gfx.setColor( Color.white );
      Display.gfx.drawString( progressMessage, (row/2) - 4 * size, col * 1 / 8 );
      Display.gfx.drawString( "Please be patient", (row/2) - 4 * size, col * 2 / 8 );

      Display.gfx.drawRect( 0, col*8/16, row-1, col/16 );
      }
    canvas.repaint();
    }

  public static void clearMessage()
    {
    busy = 0;
    Automaton.needsRedraw = true;
    canvas.repaint();
    }

  public static void drawProgress(int percent)
    {
    row = Automaton.width*Automaton.cellSize;
    col = Automaton.height*Automaton.cellSize;

    int size = Automaton.width*Automaton.cellSize / 13;
    if (size < 10) size = 10;

    if (Display.gfx!=null)
      {
      Display.gfx.setFont( new Font( "Helvetica", Font.BOLD, size ) );

      Display.gfx.setColor( Color.black );
      Display.gfx.fillRect( row*2/5, col*5/16, row/5, col/12 );

      Display.gfx.setColor( Color.white );
      Display.gfx.drawString( ""+percent+"%", (row/2) - 1*size, col * 3 / 8 );

      // Only the new slice of the bar is painted, from the old percent to the new one with a 3
      // pixel margin. With row 640 going from 20% to 50%, x starts at 131 and the width is 195.
      // showMessage must run first, so that progressPercent starts at 0 rather than -1.
      tmp = 3+(percent - progressPercent)*row/100;
      tmpMask = 3+(row*progressPercent)/100;
      if (percent==100) tmpMask = row-3-tmp;
      Display.gfx.setColor( Color.red );
      Display.gfx.fillRect( tmpMask, col*8/16+3, tmp, col/16-4 );
      }

    progressPercent = percent;
    canvas.repaint();
    }

  public static void saveImage(String filename)
    {
    // Any failure is printed and swallowed, so callers get no indication of it. The file is closed
    // either way.
    try (FileOutputStream dest = new FileOutputStream(filename))
      {
      ImageProducer img = Display.image.getSource();
      new ImageEncoder(img, dest, 0).encode();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  // Constants
  private static final int
    DRAW=0, ERASE=1,
    SCRAMBLE=2,
    FREEZE=3, MELT=4, UNIFORM=5, NON_UNIFORM=6,

    DRAW_AT=1, DRAW_TO=2, SET_POSITION=3,
    RESTART=4, MENU_SIZE=5, CLEAR=6, STEP=7,
    STOP=9, REVERSE=10, SET_ALL=11, RANDOMISE=12, BITPERCENT=13,
    NEW_RULES=14, MARGOLUSMODE=17, QBERTMODE=18, STARMODE=19,
    TYPED_SIZE=20, RESET_CELLS=21, SAMPLEFROM=22,

    PENCIL=0, BRUSH=1, TOOTHBRUSH=2, AEROSOL=3, POTATO=4;

  // Control variables
  public static int
    clickAction = 0,
    brushType = 4,

    gridWidth=64,
    gridHeight=64,

    delayMs = 0;
  }
