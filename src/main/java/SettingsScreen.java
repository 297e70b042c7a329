/*
 * Loads a set of choices from the application's JAD properties once into static tables, then shows
 * them as a paged chooser. Each item gets its own page, the optional BS and WN lists each get one
 * page ending in a trailing row, and an optional operator page comes last. Construction starts a
 * staged load with a progress bar, and each key 74 advances it; the last stage builds the first
 * page and binds the navigation keys. Page changes are deferred to the next key 74 while a busy
 * banner shows, list keys move and scroll the selection, and timers animate the side arrows and
 * blink the highlight. Confirm stores the chosen string (possibly null) in lastText and posts key
 * 75; cancel stores null and posts 76; loadSettings must run before the last load stage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Extends InputWidget, so the whole chooser is drawn and repainted as one widget through the
 * inherited bounds, visible, anchor and repaint members.
 */
public final class SettingsScreen extends InputWidget
{

// Classe usada para carregar opções do JAD e exibir uma tela para o usuário escolher uma delas.
// A opção escolhida é representada como String em 'lastText' (null quando o usuário cancela).

  private static String propPrefix;      // Prefixo das propriedades do JAD (<prefixo>-<chave>)
  private static String itemKey;         // Propriedade com os itens quando flagKey está definida
  private static String wnKey;           // Propriedade com os itens WN quando flagKey está definida
  private static String bsKey;           // Propriedade com os itens BS quando flagKey está definida
  private static String listKey;         // Propriedade que informa se as listas BS, WN e OP devem aparecer
  /**
   * Name of the JAD property whose trimmed value becomes flagValue; when it exists (hasFlag),
   * values are parsed from the itemKey, bsKey and wnKey list properties with flagValue as template
   * instead of one property per key.
   */
  private static String flagKey;
  private static String suffixKey;       // Define um possível sufixo para o texto escolhido
  private static String separatorToken;  // Marcador no modelo que é trocado pelo valor lido
  /**
   * Appended to operatorValue to form the template used when the trailing BS or WN row is
   * confirmed.
   */
  private static String tailKey;
  /**
   * Appended together with suffixValue to the confirmed text, and only when the lowercased
   * flagValue does not already contain this marker.
   */
  private static String insertMarker;
  /**
   * The lowercased flagValue must contain this marker for the suffix to be appended on confirm.
   */
  private static String checkMarker;
  private static String lineSeparator;   // Usada para quebrar as listas de chaves
  /**
   * Each slot holds the resolved text at each key position, null where the key gave nothing; slot
   * 3 has a single entry, the operator value.
   */
  private static String[][] itemValues = new String[4][]; // 0 = itens, 1 = BS, 2 = WN, 3 = operadora
  /**
   * Per page kind (0 to 4): row [0] holds text resource codes and row [1] image codes for the same
   * positions. The list loaders drop any position whose image code is 0 or less, and they index
   * row [1] by key position, so kinds 0 to 2 need at least as many image codes as keys. Kind 4
   * lists the arrow and corner images loaded in stage 1.
   */
  private static int[][][] itemLayout =
  {
    {{1536,1537,1538},
     {29,30,31}},
    {{1539,1540,1541,1542},
     {25,26,27,28,19}},
    {{1543,1544,1545,1546},
     {32,33,34,35,19}},
    {{-1},
     {38}},
    {{-1},
     {65551,65553,131089,65552,131088,39,40}}
  };
  private static int[][] validIndices; // Usados quando nem todos os itens estão presentes. Cada valor é o índice na lista lida para um índice na tela
  private static int[] activeKinds; // Tipos de página disponíveis
  private static String[] itemKeys ;
  private static String[] wnKeys;
  private static String[] bsKeys;
  /**
   * itemCount is the number of item pages; bsCountPlus and wnCount are the entry counts plus one
   * trailing row, or 0 when the list is absent; totalCount is the number of pages.
   */
  private static int itemCount, wnCount, bsCountPlus, totalCount;
  /**
   * kindIndex indexes activeKinds; pendingKind is the kindIndex applied on the next key 74;
   * itemIndex indexes validIndices[0]; bsIndex and wnIndex are the selected rows, the trailing row
   * included.
   */
  private int kindIndex, pendingKind, itemIndex, wnIndex, bsIndex;
  private InputWidget selectedWidget;
  /**
   * Timer handles, -1 while none is held; blinkTimer is created with 500 and code 73 (the blink),
   * arrowTimer with 33 and code 72 (the arrow animation).
   */
  private int blinkTimer = -1;
  private int arrowTimer = -1;
  /**
   * Flipped by each key 73; while true, item and operator pages fill the highlight box red.
   */
  private boolean showFocus;
  /**
   * Two columns of arrow widgets, [0] at the left edge and [1] at the right; only row 0 of each is
   * painted, through arrows2, but key 72 moves both rows.
   */
  private InputWidget[][] arrowGrid;
  /**
   * Image codes of arrowGrid, column by column; codes 39 and 40 also get an explicit frame in
   * stage 1.
   */
  private int[][] arrowCodes =
  {
    {39,65552},
    {40,131088}
  };
  /**
   * Pixels the side arrows move per key 72, and the x of the left arrow at which the motion turns
   * back; the other bound is 0.
   */
  private static int scrollStep2 = 1;
  private static int scrollLimit = 6;
  /**
   * margin2 is 1% of the screen height and topMargin 1/60 of it; a height of 320 gives 3 and 5.
   */
  private int margin2;
  private int topMargin;
  /**
   * Aliases of arrowGrid[0][0] and arrowGrid[1][0], the pair painted when there is more than one
   * page.
   */
  private InputWidget[] arrows2;
  private InputWidget helpWidget, cornerWidget, leftIcon, rightIcon;
  /**
   * Direction of the side-arrow motion, flipped whenever the left arrow reaches scrollLimit or 0.
   */
  private boolean scrollRight;
  private InputWidget highlight, titleWidget;
  private InputWidget[] wnWidgets, bsWidgets, bsSprites, wnSprites;
  /**
   * Height of one BS or WN row, twice the font height plus margin, and also the distance rows move
   * per scroll.
   */
  private int rowHeight;
  private boolean scrollable;
  /**
   * Visible region of the current list; rows outside it are clipped, and scrolling moves bsRects
   * or wnRects through it.
   */
  private GameEngine listArea;
  /**
   * One rectangle per list row; scrolling shifts their tops by rowHeight, so they always hold the
   * current scrolled positions.
   */
  private GameEngine[] bsRects, wnRects;
  /**
   * Both stay -1 until load stages 2 and 3 set them; the intro text is drawn only once fontId2 is
   * positive.
   */
  private byte fontId2 = -1, fontIdAlt = -1;
  /**
   * True from stage 0 until stage 10 builds the first page; meanwhile paint shows only the loading
   * screen.
   */
  private boolean inIntro;
  /**
   * Guards loadSettings so the properties are read once per run; the static tables it fills are
   * shared by every SettingsScreen.
   */
  private static boolean loaded;
  /**
   * Load stage advanced by nextLoadStage; stages run while stage is at most maxStage, and the
   * progress bar fills in tenths of stage.
   */
  private int stage, maxStage = 10;
  private static boolean hasItems;
  /**
   * Set just before key 75 (confirm) or 76 (cancel) is posted; every navigation key resets it to
   * null.
   */
  public static String lastText;
  private static String flagValue;
  private static String operatorValue;
  private static boolean hasFlag;
  /**
   * Trimmed value of the suffixKey property, possibly null; appended after insertMarker on
   * confirm.
   */
  private static String suffixValue = "";
  /**
   * Image code of the item page shown, kept so key 74 can unload just that image; list pages also
   * overwrite it while building rows.
   */
  private int currentCode;
  /**
   * Area repainted on each blink; it matches the highlight box of the item or operator page.
   */
  private GameEngine selectorArea;
  /**
   * Banner rebuilt on each paint while a page change is pending.
   */
  private InputWidget busyWidget;
  /**
   * Set by keys 14 and 15 and cleared by key 74 once setState has built the new page; while true,
   * paint overlays the busy banner.
   */
  private boolean needsRedraw;


  /**
   * Stage 0 runs here and each later key 74 runs the next stage while inIntro holds. loadSettings
   * must have run before stage 10, since setState reads activeKinds and validIndices.
   */
  SettingsScreen(GameEngine gameEngine)
  {
    super(gameEngine);

    margin2 = gameEngine.height() / 100;
    topMargin = gameEngine.height() / 60;

    kind = 8;
    // Key 74 drives the load stages until stage 10 unbinds it.
    GameEngine.bindKey(this, (byte)74);
    nextLoadStage(); // primeira etapa do carregamento
  }


  /**
   * Reads the BS list only when the listKey property has a usable "BS=" entry rendered with
   * flagValue; with flagValue null that lookup returns null, so the list is skipped,
   * validIndices[1] stays null and bsCountPlus stays 0. Keys come from resource 1548 split on
   * lineSeparator, and each resolved value is stored at its key position.
   */
  private static void loadBsList()
  {
    // Testa se existe a lista BS
          if (!isUsable(extractValue(((MIDlet) CMIDlet.instance).getAppProperty(listKey),"BS", flagValue),7)) return;
          String bsList;
          bsKeys = splitLines(bsList = GameEngine.idToString(1548),lineSeparator);
          itemValues[1] = new String[bsKeys.length];
          int[] indices = new int[bsKeys.length];
          int refCount = 0;
          // A position is kept only with a positive image code and a non-empty value; four keys
          // with the second one empty give indices [0, 2, 3], so screen row 1 shows key 2.
          for (int i = 0; i < bsKeys.length; i++)
          {
            // With hasFlag the value is parsed from the bsKey property using flagValue as
            // template; otherwise it is the property named propPrefix-BS-<key>.
            String s = extractValue(bsKeys[i], 7, bsKey, propPrefix + "-" + "BS", hasFlag);
            if (itemLayout[1][1][i] > 0 && s != null && s.compareTo("") != 0)
            {
              itemValues[1][i] = s;
              indices[refCount++] = i;
            }
          }
          // Only the kept indices are copied, so the array length equals the number of real rows.
          validIndices[1] = new int[refCount];
          System.arraycopy(indices, 0, validIndices[1], 0, refCount);
  }


  /**
   * Same steps as loadBsList for the WN list: gated on the "WN=" entry of listKey, keys from
   * resource 1549, results in itemValues[2] and validIndices[2].
   */
  private static void loadWnList()
  {
    // Testa se existe a lista WN
          if (!isUsable(extractValue(((MIDlet) CMIDlet.instance).getAppProperty(listKey),"WN", flagValue),7)) return;

          String wnList;
          wnKeys = splitLines(wnList = GameEngine.idToString(1549),lineSeparator);
          itemValues[2] = new String[wnKeys.length];
          int[] indices = new int[wnKeys.length];
          int refCount = 0;
          for (int i = 0; i < wnKeys.length; i++)
          {
            String s = extractValue(wnKeys[i], 7, wnKey, propPrefix + "-" + "WN", hasFlag);
            if (itemLayout[2][1][i] > 0 && s != null && s.compareTo("") != 0)
            {
              itemValues[2][i] = s;
              indices[refCount++] = i;
            }
          }
          validIndices[2] = new int[refCount];
          System.arraycopy(indices, 0, validIndices[2], 0, refCount);
  }


  /**
   * With condition true, reads the property named by stack and extracts "<source>=" from it with
   * flagValue as template; otherwise reads the property prefix-source directly. Either way a null,
   * blank, "DEL", "NO" or "0" result comes back as null.
   */
  private static String extractValue(String source, int flags, String stack, String prefix, boolean condition)
  {
          String check = "";
          String result = null;
          if (condition)
          {
            // The parameter is reused: the property name is replaced by that property's value.
            stack = ((MIDlet) CMIDlet.instance).getAppProperty(stack);
            check = flagValue;
          }
          if (condition) result = extractValue(stack, source, check);
          else result = ((MIDlet) CMIDlet.instance).getAppProperty(prefix+ "-" + source);
          // Qualquer um dos dois processos poderá gerar null ou vazio
          if (isUsable(result, 7)) return result;
          return null;
  }



    /**
     * Reads every choice from the JAD once and caches whether any exist; later calls return the
     * cached answer. Fills itemValues, validIndices, activeKinds and the counts that setState,
     * paint and handleKey index.
     */
    public static boolean loadSettings() // verdadeiro se houver alguma opção
    {
          // Testa se já foi inicializado
      if (!loaded)
      {
          itemCount = 0;
          bsCountPlus = 0;
          wnCount = 0;
          totalCount = 0;
          // Slots for items, BS and WN; the operator page needs no index table.
          validIndices = new int[3][];
          // Property names and markers come from string resources by id, so they are fixed for the
          // run.
          propPrefix = GameEngine.idToString(1569);
          itemKey = GameEngine.idToString(1570);
          GameEngine.idToString(1571);
          wnKey = GameEngine.idToString(1572);
          bsKey = GameEngine.idToString(1573);
          GameEngine.idToString(1574);
          listKey = GameEngine.idToString(1575);
          flagKey = GameEngine.idToString(1576);
          suffixKey = GameEngine.idToString(1577);
          separatorToken = GameEngine.idToString(1578);
          tailKey = GameEngine.idToString(1579);
          insertMarker = GameEngine.idToString(1580);
          checkMarker = GameEngine.idToString(1581);
          lineSeparator = GameEngine.idToString(1582);
          // Trimmed once here, so every later template lookup and marker test sees the trimmed
          // value.
          flagValue = ((MIDlet) CMIDlet.instance).getAppProperty(flagKey);
          if (flagValue != null) flagValue = flagValue.trim();
          hasFlag = flagValue != null;
          suffixValue = ((MIDlet)CMIDlet.instance).getAppProperty(suffixKey);
          if (suffixValue != null) suffixValue = suffixValue.trim();

          // Item keys come from resource 1547; each value is parsed from the itemKey property with
          // flagValue as template, or read from propPrefix-<key>.
          itemKeys = splitLines(GameEngine.idToString(1547),lineSeparator);
          itemValues[0] = new String[itemKeys.length];
          int[] indices = new int[itemKeys.length];
          int refCount = 0;
          for (int i = 0; i < itemKeys.length; i++)
          {
            String s;
            if (hasFlag) s = extractValue(((MIDlet) CMIDlet.instance).getAppProperty(itemKey), itemKeys[i], flagValue);
            else s = ((MIDlet) CMIDlet.instance).getAppProperty(propPrefix + "-" + itemKeys[i]);
            // A value of exactly "NO" or "0", in any case, drops the item; a property value of
            // "no" is dropped while "yes" is kept.
            if (isUsable(s, 1) && (s.toUpperCase().compareTo("NO") == 0 || (s.toUpperCase().compareTo("0") == 0))) s = null;
            if (itemLayout[0][1][i] > 0 && s != null && s.compareTo("") != 0)
            {
              itemValues[0][i] = s;
              indices[refCount++] = i;
            }
          }
          validIndices[0] = new int[refCount];
          System.arraycopy(indices, 0, validIndices[0], 0, refCount);
          // itemCount is the number of item pages: every item is its own page.
          if (validIndices[0] != null) itemCount = validIndices[0].length;

          loadBsList();
          // The +1 adds the trailing row, whose text is built from the listKey entry with
          // operatorValue+tailKey (see handleKey), or is null without an operator. WN does the same
          // below.
          if (validIndices[1] != null) bsCountPlus = validIndices[1].length+1;

          loadWnList();
          // Same rule as BS: a loaded WN list counts its entries plus the trailing row.
          if (validIndices[2] != null) wnCount = validIndices[2].length+1;

          // Procura uma única opção
          boolean hasParallel = hasFlag;
          // The operator value always comes from propPrefix-OPERATOR, with or without the flag.
          String opValue = ((MIDlet) CMIDlet.instance).getAppProperty(propPrefix + "-" + "OPERATOR");

          boolean hasOP = isUsable(opValue,7);
          if (hasOP) operatorValue = opValue;

          // Without the flag the operator page needs only a usable operatorValue. With it, listKey
          // must also hold a usable "OP=" entry; that lookup skips template substitution but still
          // returns null when operatorValue is null or blank.
          if (!hasParallel || isUsable(extractValue(((MIDlet) CMIDlet.instance).getAppProperty(listKey),"OP", operatorValue), 7))
          {
            // The stored value is operatorValue itself, not the "OP=" entry, and hasOP is
            // recomputed from it.
            itemValues[3] = new String[1];
            itemValues[3][0] = operatorValue;
            hasOP = isUsable(operatorValue, 7);
          }
          else hasOP = false;


          // bsCursor is the item page count, while bsCursor2 and wnCursor leave out the trailing
          // row, so a list loaded with no usable entries (count 1) gets no page.
          int bsCursor = itemCount, bsCursor2 = bsCountPlus-1, wnCursor = wnCount-1;
          refCount = 0;
          if (bsCursor > 0) refCount++;
          if (bsCursor2 > 0) refCount++;
          if (wnCursor > 0) refCount++;
          if (hasOP) refCount++;
          // Kinds are listed in the fixed order items, BS, WN, operator; the first pass sizes the
          // array and the second fills it with the same tests.
          activeKinds = new int[refCount];
          refCount = 0;
          if (bsCursor > 0) activeKinds[refCount++] = 0;
          if (bsCursor2 > 0) activeKinds[refCount++] = 1;
          if (wnCursor > 0) activeKinds[refCount++] = 2;
          if (hasOP) activeKinds[refCount] = 3;

          // Every item is a page and each present list or operator adds one; 2 items, a BS list of
          // 3 entries and an operator give activeKinds [0, 1, 3] and totalCount 4.
          totalCount = itemCount;
          if (bsCountPlus > 1) totalCount++;
          if (wnCount > 1) totalCount++;
          if (hasOP) totalCount++;
          loaded = true;
          // hasItems is stored alongside loaded so the early return gives the same answer.
          return hasItems = totalCount > 0;
      }
      return hasItems;
    }


    // Lê "<symbol>=<valor>" de source e, exceto para "OP", coloca o valor no lugar do separatorToken de check
    private static String extractValue(String source, String symbol, String check)
    {
          int eqIndx;
          String template, result = null;
          // Any null argument, a missing "<symbol>=" or a blank template yields null; the first
          // occurrence of "<symbol>=" in source is used.
          if (check != null && source != null && symbol != null)
          if ((eqIndx = source.indexOf((symbol + "="), 0))>= 0 && (template = check.trim()).length() > 0)
          {
            // Existe
            int endsIndx;
            // The value runs from just after "=" up to the next lineSeparator, or to the end of
            // source.
            result = ((endsIndx = source.indexOf(lineSeparator, eqIndx+symbol.length()+1)) >= 0 ) ? source.substring(eqIndx+symbol.length()+1,endsIndx) : source.substring(eqIndx+symbol.length()+1);
            result = result.trim();
            // Blank, "0", "NO" and "DEL" (the last two in any case) mean the entry is switched
            // off.
            if (result.length() == 0 || (result.compareTo("0") == 0) || (result.toUpperCase().compareTo("NO") == 0) || (result.toUpperCase().compareTo("DEL") == 0)) result = null;
            else if (symbol.compareTo("OP") != 0)
                 {
                    // The value replaces the first separatorToken in the template; template
                    // "A<token>B" and value "x" give "AxB".
                    int gt = template.indexOf(separatorToken,0);
                    result = template.substring(0,gt)+result+template.substring(gt+separatorToken.length());
                 }
          }
          return result;
    }



    /**
     * Splits source at each separator and trims the pieces; the -1 sentinel lets the first piece
     * start at index 0, and each later piece starts one character after its separator. "a;b;c"
     * split on ";" records -1, 1, 3, then length 5, giving "a", "b", "c". The position table holds
     * ten entries, so source may contain at most nine separators.
     */
    private static String[] splitLines(String source, String separator)
    {
      int[] splitIndx =new int[10];
      int indx = 0;
      splitIndx[indx++] = -1;
      int index = source.indexOf(separator,0);
      while (index > 0)
      {
        splitIndx[indx++] = index;
        index = source.indexOf(separator,index+1);
      }
      splitIndx[indx] = source.length();
      String[] result = new String[indx];
      for (int i = 0; i < indx; i++)
      {
        result[i] = source.substring(splitIndx[i]+1, splitIndx[i+1]).trim(); // pega entre este e o próximo
      }
      return result;
    }


    // flags: 1 = nulo ou vazio, 2 = "DEL", 4 = "NO" ou "0" tornam o valor inválido
    private static boolean isUsable(String source, int flags)
    {
      // With bit 1 clear a null counts as usable: isUsable(null, 2) is true but isUsable(null, 7)
      // is false.
      if (source == null)
      {
        if ((flags & 1)==0) return true;
        return false;
      }
      // The tests use the trimmed text in upper case, so " no " fails flag 4 and " Del " fails
      // flag 2.
      String trimmed = source.trim();
      if (((flags & 1) !=0 && trimmed.length() == 0) ||
          ((flags & 2)!=0 && (trimmed.toUpperCase().compareTo("DEL") == 0)) ||
          ((flags & 4) !=0 && (trimmed.toUpperCase().compareTo("NO") == 0 || trimmed.toUpperCase().compareTo("0") == 0))
       ) return false;
      return true;
    }



    /**
     * Undoes what stage 10 and setState set up: unbinds the navigation keys, drops widget
     * references, frees both timers, and unloads every image code listed in itemLayout for all
     * five kinds, plus image 18 used by stages 2 and 3.
     */
    public final void releaseKeys()
    {
      GameEngine.unbindKey(this, (byte)63);
      GameEngine.unbindKey(this, (byte)64);
      GameEngine.unbindKey(this, (byte)14); // página anterior
      GameEngine.unbindKey(this, (byte)15); // próxima página
      GameEngine.unbindKey(this, (byte)12); // subir
      GameEngine.unbindKey(this, (byte)13);
      GameEngine.unbindKey(this, (byte)71);
      GameEngine.unbindKey(this, (byte)72);
      GameEngine.unbindKey(this, (byte)73);
      arrows2 =     null;
      arrowGrid = null;
      helpWidget = cornerWidget = leftIcon = rightIcon = null;
      selectedWidget= null;
      wnSprites = bsSprites = null;
      highlight = null;
      titleWidget =null;
      wnWidgets = bsWidgets = null;
    // A timer is freed only while a handle is held, and the handle is reset to -1 afterwards.
    if (blinkTimer > 0) {GameEngine.freeTimer(blinkTimer); blinkTimer = -1;}
    if (arrowTimer > 0) {GameEngine.freeTimer(arrowTimer); arrowTimer = -1;}

      for (int j = 0; j <= 4; j++)
      {
          for (int i = 0; i < itemLayout[j][1].length; i++)
          {
            unloadImage(itemLayout[j][1][i]);
          }
      }
        GameEngine.releaseImage(18);
    }


    /**
     * Builds the widgets of the page for activeKinds[n], wrapping n when out of range: with three
     * kinds, -1 becomes 2 and 3 becomes 0. Widgets of the previous page are dropped first;
     * cornerWidget and the font ids from the load stages must already exist.
     */
    private void setState(int n)
    {
      selectedWidget= null;
      wnSprites = null;
      bsSprites = null;
      helpWidget = null;
      kindIndex = n;
      if (kindIndex < 0) kindIndex = activeKinds.length-1;
      else if (kindIndex >= activeKinds.length) kindIndex = 0;
      switch (activeKinds[kindIndex])
      {
        case 0: // itens
        {
          // The image shown is that of the itemIndex-th kept item position.
          currentCode = itemLayout[0][1][validIndices[0][itemIndex]];

          loadImage(currentCode);
          selectedWidget= new InputWidget((short)0,(short)0, currentCode,(byte)0);
          // Centred horizontally at topMargin; the text box is placed below it.
          selectedWidget.bounds.moveTo((bounds.width()-selectedWidget.bounds.width())/2,topMargin);
          int MAX_Y_OFFSET = margin2;

          // The timer is started only if it is not already running, so moving between item and
          // operator pages keeps a single instance. List pages release it.
          if (blinkTimer < 0)
          {
            blinkTimer = GameEngine.newTimer(500, 73 ,true);
            GameEngine.startTimer(blinkTimer);
          }

          short boxWidth,boxHeight,boxLeft,boxTop;
          // Highlight box: two thirds of the width, two text lines high, centred on screen; a
          // width of 240 gives a box 160 wide starting at x 40.
          boxWidth = (short)((bounds.width() <<1)/ 3); // 2/3 da largura
          boxHeight = (short)(2 * (GameEngine.fontHeight(fontId2)+bounds.height() / 100));
          boxLeft = (short)((bounds.width() - boxWidth) / 2);
          boxTop = (short)((bounds.height() - boxHeight) / 2);
          selectorArea = new GameEngine(boxLeft,boxTop, (short)(boxLeft+boxWidth), (short)(boxTop+boxHeight));
          // highlight is the box filled red on blink and covers the same area as selectorArea,
          // which key 73 repaints.
          highlight = new InputWidget(boxLeft,boxTop, boxWidth, boxHeight, 1559, fontIdAlt, (byte)1, (byte)0);

          boxWidth = (short)selectedWidget.bounds.width();
          boxLeft = (short)((bounds.width() - boxWidth) / 2);
          // The text box spans the image width and runs from just below the image to the bottom of
          // the screen.
          boxTop = (short)(topMargin + selectedWidget.bounds.height() + MAX_Y_OFFSET);
          boxHeight = (short)(bounds.height() - boxTop);
          new GameEngine(boxLeft,boxTop, (short)(boxLeft+boxWidth), (short)(boxTop+boxHeight));
          int resourceCode = itemLayout[0][0][validIndices[0][itemIndex]];

          titleWidget = new InputWidget(boxLeft,boxTop, boxWidth, boxHeight, resourceCode, fontId2, (byte)1, (byte)0);
          break;
        }
        case 1: // BS
        {
          // Every BS image is loaded, not only the kept rows, and unloadKindImages(1) releases the
          // same set on page change.
          loadKindImages(1);
          // The rects are rebuilt below, so entering the page always starts unscrolled on the
          // first row.
          bsIndex = 0; // inicia na primeira posição
          // List pages have no blinking highlight, so the timer is released.
          if (blinkTimer >= 0) {GameEngine.freeTimer(blinkTimer); blinkTimer = -1;}
          int MAX_Y_OFFSET = margin2;
          short boxWidth2,boxHeight2,boxLeft2,boxTop2;
          boxWidth2 = (short)(bounds.width()-(margin2 << 1)); //largura total menos 2 margens
          boxLeft2 = (short)((bounds.width() - boxWidth2) / 2); // centraliza na direção x
          // The title sits under cornerWidget, which stage 1 placed.
          boxTop2 = (short)(topMargin + cornerWidget.bounds.height() + MAX_Y_OFFSET);
          boxHeight2 = (short)(GameEngine.fontHeight(fontId2) + margin2);
          GameEngine area = new GameEngine(boxLeft2,boxTop2,(short) (boxLeft2 + boxWidth2), (short)(boxTop2+boxHeight2));
          titleWidget = new InputWidget(boxLeft2,boxTop2, boxWidth2, boxHeight2, 1563, fontIdAlt, (byte)1, (byte)0);

          bsSprites = new InputWidget[bsCountPlus+1];
          bsWidgets = new InputWidget[bsCountPlus+1];
          bsRects = new GameEngine[bsCountPlus+1];

          // Rows span three quarters of the width, between the title and 14 pixels above the
          // bottom margin.
          int innerWidth = bounds.width()*3/4;
          int innerLeft = (bounds.width() - innerWidth)/2;
          int innerTop = area.top+area.height()+MAX_Y_OFFSET;
          int innerHeight = bounds.height()-innerTop-MAX_Y_OFFSET-14;
          rowHeight = 2*(GameEngine.fontHeight(fontId2)+MAX_Y_OFFSET);

          // rowTop centres all rows and lies above innerTop only when they are taller than the
          // space: innerHeight 200, rowHeight 30 and 8 rows give rowTop = innerTop - 20.
          int rowTop = innerTop + (innerHeight - (rowHeight*bsCountPlus))/2;
          this.listArea = new GameEngine(innerLeft, rowTop, innerLeft+innerWidth, rowTop+innerHeight);
          if (rowTop < innerTop) // ultrapassou os limites da coluna
          {
            // Continuing that example, the height becomes 180 (six whole rows) and the area moves
            // down 27, starting 7 below innerTop to leave room for the up arrow; rows then start
            // at its top.
            listArea.setDimensions(-1,innerHeight/rowHeight*rowHeight); // arredonda para um número inteiro de linhas
            listArea.offset(0,(innerTop-rowTop)+7);
            rowTop = listArea.top;
          }

          // Rows past the visible area keep their positions and stay clipped until scrolling
          // shifts them in.
          for (int i = 0; i < bsCountPlus; i++)
          {
            // The last row is the trailing entry with image 19 and text 1564; the others map
            // through validIndices[1].
            if (i < (bsCountPlus-1))
            {
              currentCode = itemLayout[1][1][validIndices[1][i]];
            }
            else currentCode = 19;
            bsSprites[i] = new InputWidget((short)0,(short)0, currentCode,(byte)0);
            bsRects[i] = new GameEngine(innerLeft,rowTop, innerLeft+innerWidth, rowTop+rowHeight);
            GameEngine bsRect2 = new GameEngine(bsRects[i]);
            // The text box starts one margin in, and its right edge leaves room for the icon plus
            // three margins.
            bsRect2.left += MAX_Y_OFFSET;
            bsRect2.right += MAX_Y_OFFSET;
            bsRect2.right -= bsSprites[i].bounds.width()+3*MAX_Y_OFFSET; // espaço do ícone
            int resourceCode;
            if (i < (bsCountPlus-1))
            {
              resourceCode = itemLayout[1][0][validIndices[1][i]];
            }
            else
            {
              resourceCode = 1564;
            }
            bsWidgets[i] = new InputWidget((short)(bsRect2.left),(short)bsRect2.top, (short)bsRect2.width(), (short)bsRect2.height(), resourceCode, fontId2, (byte)0, (byte)0);
            rowTop += rowHeight;

          }
          // Scrolling and the list arrows are enabled only when the rows do not all fit.
          this.scrollable = listArea.height() < (rowHeight*(bsCountPlus));
          break;
        }
        case 2: // WN
        {
          // Same layout as the BS page using the WN tables; its trailing row uses text 1565.
          loadKindImages(2);
          wnIndex = 0; // inicia na primeira posição
          if (blinkTimer >= 0) {GameEngine.freeTimer(blinkTimer); blinkTimer = -1;}
          int MAX_Y_OFFSET = margin2;
          short boxWidth2,boxHeight2,boxLeft2,boxTop2;
          boxWidth2 = (short)(bounds.width()-(margin2 << 1)); //largura total menos 2 margens
          boxLeft2 = (short)((bounds.width() - boxWidth2) / 2); // centraliza na direção x
          boxTop2 = (short)(topMargin + cornerWidget.bounds.height() + MAX_Y_OFFSET);
          boxHeight2 = (short)(GameEngine.fontHeight(fontId2) + margin2);
          GameEngine area = new GameEngine(boxLeft2,boxTop2,(short) (boxLeft2 + boxWidth2), (short)(boxTop2+boxHeight2));
          titleWidget = new InputWidget(boxLeft2,boxTop2, boxWidth2, boxHeight2, 1562, fontIdAlt, (byte)1, (byte)0);

          wnSprites = new InputWidget[wnCount+1];
          wnWidgets = new InputWidget[wnCount+1];
          wnRects = new GameEngine[wnCount+1];

          int innerWidth = bounds.width()*3/4;
          int innerLeft = (bounds.width() - innerWidth)/2;
          int innerTop = area.top+area.height()+MAX_Y_OFFSET;
          int innerHeight = bounds.height()-innerTop-MAX_Y_OFFSET-14;
          rowHeight = 2*(GameEngine.fontHeight(fontId2)+MAX_Y_OFFSET);

          int rowTop = innerTop + (innerHeight - (rowHeight*wnCount))/2;
          this.listArea = new GameEngine(innerLeft, rowTop, innerLeft+innerWidth, rowTop+innerHeight);
          if (rowTop < innerTop) // ultrapassou os limites da coluna
          {
            listArea.setDimensions(-1,innerHeight/rowHeight*rowHeight); // arredonda para um número inteiro de linhas
            listArea.offset(0,(innerTop-rowTop)+7);
            rowTop = listArea.top;
          }

          for (int i = 0; i < wnCount; i++)
          {
            if (i < (wnCount-1))
            {
              currentCode = itemLayout[2][1][validIndices[2][i]];
            }
            else currentCode = 19;
            wnSprites[i] = new InputWidget((short)0,(short)0, currentCode,(byte)0);
            wnRects[i] = new GameEngine(innerLeft,rowTop, innerLeft+innerWidth, rowTop+rowHeight);
            GameEngine wnRect2 = new GameEngine(wnRects[i]);
            wnRect2.left += MAX_Y_OFFSET;
            wnRect2.right += MAX_Y_OFFSET;
            wnRect2.right -= wnSprites[i].bounds.width()+3*MAX_Y_OFFSET; // espaço do ícone
            int resourceCode;
            if (i < (wnCount-1))
            {
              resourceCode = itemLayout[2][0][validIndices[2][i]];
            }
            else
            {
              resourceCode = 1565;
            }
            wnWidgets[i] = new InputWidget((short)(wnRect2.left),(short)wnRect2.top, (short)wnRect2.width(), (short)wnRect2.height(), resourceCode, fontId2, (byte)0, (byte)0);
            rowTop += rowHeight;

          }
          this.scrollable = listArea.height() < (rowHeight*(wnCount));
          break;
        }
        case 3: // operadora
        {
            loadKindImages(3);

            // The operator page shows image 38, a copy of image 22, centred on screen.
            helpWidget= new InputWidget((short)0,(short)0, 38,(byte)0);
            helpWidget.bounds.moveTo((bounds.width()-helpWidget.bounds.width())/2,(bounds.height()-helpWidget.bounds.height())/2);
            if (blinkTimer < 0)
            {
              blinkTimer = GameEngine.newTimer(500, 73, true);
              GameEngine.startTimer(blinkTimer);
            }

            short boxWidth3 = (short)((bounds.width() << 1)/3); // 2/3 da largura
            short boxHeight3 = (short)(2*(GameEngine.fontHeight(fontId2)+margin2));
            short boxLeft3 = (short)((bounds.width() - boxWidth3) / 2);
            // Unlike the centred box of item pages, this highlight box sits one margin above the
            // bottom.
            short boxTop3 = (short)(bounds.height() - boxHeight3 - margin2);
            selectorArea = new GameEngine(boxLeft3,boxTop3, (short)(boxLeft3+boxWidth3), (short)(boxTop3+boxHeight3));
            highlight = new InputWidget(boxLeft3,boxTop3, boxWidth3, boxHeight3, 1561, fontIdAlt, (byte)1, (byte)0);

            // The text box is three quarters of the image size, centred over it.
            short boxHeight2 = (short)(helpWidget.bounds.height()*3/4); //3/4 da altura e da largura da imagem
            short boxWidth2 = (short)(helpWidget.bounds.width()*3/4);
            short boxLeft2 = (short)((bounds.width() - boxWidth2) / 2);
            short boxTop2 = (short)((bounds.height() - boxHeight2) / 2);
            new GameEngine(boxLeft2,boxTop2, (short)(boxLeft2+boxWidth2), (short)(boxTop2+boxHeight2));

            titleWidget = new InputWidget(boxLeft2,boxTop2,boxWidth2, boxHeight2,1560, fontIdAlt, (byte)1, (byte)0);
            break;
        }
        default:
            break;
        }
    }


    /**
     * Loads every image code of the kind, including positions that loading dropped.
     */
    private static void loadKindImages(int i) // carrega as imagens do tipo de página
    {
      for (int j = 0; j < itemLayout[i][1].length; j++)
      {
        loadImage(itemLayout[i][1][j]);
      }
    }


    /**
     * Mirror of loadKindImages, used by key 74 when leaving a list or operator page.
     */
    private static void unloadKindImages(int i) // descarrega as imagens do tipo de página
    {
        for (int j = 0; j < itemLayout[i][1].length; j++)
        {
          unloadImage(itemLayout[i][1][j]);
        }
    }


    /**
     * Codes 38, 39 and 40 are copies of images 22 and 16; every other code is loaded through
     * getSpriteIndex.
     */
    private static void loadImage(int imageId)
    {
      switch (imageId)
      {
        case 38:
          GameEngine.copyImage(22,imageId,1);
          return;
        case 39:
        case 40:
          GameEngine.copyImage(16,imageId,1);
          return;
        default:
          int j;
          // Other codes map to an image slot through getSpriteIndex, the same mapping unloadImage
          // releases.
          GameEngine.loadImage(j = GameEngine.getSpriteIndex(imageId));
      }
    }


    /**
     * Releases what loadImage loaded; for copies it releases the source image and clears the
     * copy's slots, so unloading 39 or 40 clears both, as they share source image 16.
     */
    private static void unloadImage(int imageId)
    {
      switch (imageId)
      {
        case 38:
          GameEngine.releaseImage(22);
          GameEngine.images[38] = null;
          GameEngine.imageData[38] = null;
          return;
        case 39:
        case 40:
          GameEngine.releaseImage(16);
          GameEngine.images[39] = null;
          GameEngine.images[40] = null;
          GameEngine.imageData[39] = null;
          GameEngine.imageData[40] = null;
          return;
        default:
          GameEngine.releaseImage(GameEngine.getSpriteIndex(imageId));
      }
    }



    /**
     * One load step per call, and every call advances stage. Stages 4 to 9 do nothing but still
     * move the progress bar. Stage 10 ends the intro, builds the first page and swaps key 74 for
     * the navigation keys.
     */
    private void nextLoadStage() // executa a próxima etapa do carregamento
    {
      int i, j;
      switch (stage)
      {
          case 0:
            inIntro = true;
            break;
        case 1:
          // The kind 4 images are loaded before the widgets below are built from them.
          loadKindImages(4);
          arrowGrid = new InputWidget[2][]; //2 colunas
          for (i = 0; i < 2; i++)
          {
            arrowGrid[i] = new InputWidget[2];
            for (j = 0; j < arrowCodes[i].length; j++)
            {
              arrowGrid[i][j] = new InputWidget((short)0,(short)0, arrowCodes[i][j],(byte)0);
              switch (arrowCodes[i][j])
              {
                case 39:
                  arrowGrid[i][j].setFrame(39,0);
                  break;
                case 40:
                  arrowGrid[i][j].setFrame(40,1);
                  break;
              }
            }
          }
          // Both rows of a column share one spot: the left column at x 0, the right column flush
          // with the right edge, both centred vertically.
          for (i = 0; i < 2; i++)
          {
            arrowGrid[0][i].bounds.moveTo(0,(bounds.height()-arrowGrid[0][i].bounds.height())/2);
            arrowGrid[1][i].bounds.moveTo(bounds.width()-arrowGrid[1][i].bounds.width(),(bounds.height()-arrowGrid[1][i].bounds.height())/2);
          }
          arrows2 = new InputWidget[2];
          arrows2[0] = arrowGrid[0][0];
          arrows2[1] = arrowGrid[1][0];
          leftIcon = new InputWidget((short)0,(short)0,65553,(byte)0);
          leftIcon.bounds.moveTo(bounds.left, bounds.top+bounds.height()-leftIcon.bounds.height()); // fundo
          rightIcon = new InputWidget((short)0,(short)0,131089,(byte)0);
          // The right icon's top uses leftIcon's height, so both icons sit at the same top.
          rightIcon.bounds.moveTo(bounds.left+bounds.width()-rightIcon.bounds.width(), bounds.top+bounds.height()-leftIcon.bounds.height()); // fundo
          cornerWidget = new InputWidget((short)0,(short)0,65551,(byte)0);
          cornerWidget.bounds.moveTo(bounds.left + (bounds.width()-cornerWidget.bounds.width())/2 ,topMargin);
          break;
          case 2:
            // Stage 2 prepares image 18 and font 2; stage 3 copies 18 into 36 and selects font 3.
            // setState needs fontId2 and fontIdAlt set by then.
            GameEngine.copyImage(18, 18, 0);
            fontId2 = 2;
            break;
          case 3:
            GameEngine.copyImage(18, 36, 1);
            fontIdAlt = 3;
            break;
          case 10:
            // The arrow animation starts only when there is at least one page.
            if (totalCount > 0)
            {
              arrowTimer = GameEngine.newTimer(33, 72 ,true);
              GameEngine.startTimer(arrowTimer);
            }

            inIntro = false;
            // Builds the first active kind; on an item page it shows the first item, since
            // itemIndex starts at 0.
            setState(0);
            {
              GameEngine.unbindKey(this, (byte)74);
              GameEngine.bindKey(this, (byte)63);
              GameEngine.bindKey(this, (byte)64);
              GameEngine.bindKey(this, (byte)14); // página anterior
              GameEngine.bindKey(this, (byte)15); // próxima página
              GameEngine.bindKey(this, (byte)12); // subir
              GameEngine.bindKey(this, (byte)13);
              GameEngine.bindKey(this, (byte)71);
              GameEngine.bindKey(this, (byte)72);
              GameEngine.bindKey(this, (byte)73);
            }
            break;
          default:
            break;
      }
      // Because stage also advances after stage 10, it becomes 11, and the stage <= maxStage check
      // in handleKey ends the loading calls.
      stage++;
      // Repaints so the progress bar shows the new stage.
      repaint(anchor);
    }



    /**
     * Draws a small downward chevron centred under rect, 7 plus two margins below its bottom: four
     * lines narrowing from 8 pixels wide at y-7 to 2 pixels at y-4.
     */
    private void drawNextArrow(Graphics g, GameEngine rect)
    {
      int x = rect.left+(rect.width()-7)/2;
      int y = rect.top+rect.height()+7+margin2*2;
      g.setColor(0xFFFFFF);
      for (int i = 7; i >= 4; i--)
      {
        g.drawLine(x+i, y-i, x+7-i, y-i);
      }
    }


    /**
     * Mirror of drawNextArrow above rect: the narrow line is at y+4 and the wide one at y+7, so it
     * points up, and its widest line lies 2*margin2+1 above rect.top.
     */
    private void drawPrevArrow(Graphics g, GameEngine rect)
    {
      int x = rect.left+(rect.width()-7)/2;
      int y = rect.top-7-margin2*2-1; // margem * 2 + flecha + 1
      g.setColor(0xFFFFFF);
      for (int i = 7; i >= 4; i--)
      {
        g.drawLine(x+i, y+i, x+7-i, y+i);
      }
    }


    /**
     * Paints one list row: the icon at the left edge, vertically centred, then the text two
     * margins to its right; the selected row gets a white outline, with the clip set to that row.
     */
    private void drawItemPair(Graphics g, GameEngine row, InputWidget sprite, InputWidget wnWidget, boolean selected)
    {
      if (!visible ) return;
      if (sprite !=null)
      {
        sprite.bounds.moveTo(row.left+margin2,row.top+(row.height()-sprite.bounds.height())/2);
        sprite.paint(g, this.listArea);
      }
      wnWidget.bounds.moveTo(row.left+sprite.bounds.width()+(margin2 << 1),row.top+(row.height()-wnWidget.bounds.height())/2);
      wnWidget.paint(g, this.listArea);
      if (selected)
      {
        g.setColor(0xFFFFFF);
        g.setClip(row.left,row.top,row.width(), row.height());
        g.drawRect(row.left,row.top,row.width()-1, row.height()-1);
      }
    }


    /**
     * Clips to the intersection of this screen, clip and the widget, fills it with backColor, then
     * paints the widget on top; used for the red highlight and the busy banner.
     */
    private void fillWidget(Graphics g, InputWidget area, int backColor, GameEngine clip)
    {
      if (!visible ) return;
      g.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
      if (clip != null) g.clipRect(clip.left, clip.top, clip.width(), clip.height());
      g.clipRect(area.bounds.left, area.bounds.top, area.bounds.width(), area.bounds.height());
      g.setColor(backColor);

      g.fillRect(area.bounds.left, area.bounds.top, area.bounds.width(), area.bounds.height());

      area.paint(g, clip);
    }


    // Degradê de startColor (bordas) até o centro, desenhado em faixas de 3 pixels a partir do topo e da base
    private static void drawGradient(Graphics g, GameEngine rect, int startColor, int endColor)
    {
      // Bands are 3 pixels tall and move in from both edges until they meet. The divisor iterCount
      // is larger than the last i, so the centre never quite reaches endColor. For a height of
      // 100, iterCount is 53 and the last band uses 51/53 of the difference. The first bottom band
      // starts at top+height, just past the rect, where the clip drops it.
      int iterCount = rect.height()/2+3;
      // Channels are split with shifts; for the six-digit colours used here the >>24 alpha is 0.
      // From 0x03141C to 0x0088D7 this gives rDiff -3, gDiff 116 and bDiff 187.
      int aDiff = (endColor >> 24)-(startColor >> 24);
      int rDiff = ((endColor >> 16) & 0x0000FF)-((startColor >> 16) & 0x0000FF);
      int gDiff = ((endColor >> 8) & 0x0000FF)-((startColor >> 8) & 0x0000FF);
      int bDiff = (endColor & 0x0000FF)-(startColor & 0x0000FF);
      int i = 0;
      int j = rect.height();
      while (i < iterCount)
      {
        // Integer division truncates toward zero, so with rDiff -3 and iterCount 53 the red
        // channel stays at 3 until i reaches 18.
        int a = (startColor >> 24)+ (aDiff * i)/iterCount;
        int r = ((startColor >> 16) & 0x0000FF) + (rDiff * i)/iterCount;
        int gr = ((startColor >> 8) & 0x0000FF) + (gDiff * i)/iterCount;
        int b = (startColor & 0x0000FF) + (bDiff * i)/iterCount;
        g.setColor((a << 24) | (r << 16) | (gr << 8) | b);
        g.fillRect(rect.left, rect.top+i, rect.width(), 3); // cima
        g.fillRect(rect.left, rect.top+j, rect.width(), 3); // baixo
        i += 3;
        j -= 3;
      }
    }


    /**
     * Clips to this widget and the given clip. While loading, draws only the intro screen;
     * otherwise it draws the gradient, the page content, the title, the side arrows when there is
     * more than one page, the corner icons and, while a page change is pending, the busy banner.
     */
    public final void paint(Graphics g, GameEngine clip)
    {
      if (!visible ) return;
      g.setClip(bounds.left, bounds.top, bounds.width(), bounds.height());
      if (clip != null) g.clipRect(clip.left, clip.top, clip.width(), clip.height());
      if (inIntro)
      {
        g.setColor(0);
        g.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height());
        if (fontId2 > 0)
        {
          byte[] txt = GameEngine.idToBytes(1557);
          GameEngine.drawText(txt, (bounds.width()-GameEngine.textWidth(txt,fontId2))/2, bounds.height()/2-GameEngine.fontHeight(fontId2)-margin2,g,fontId2);
        }

        // barra de progresso do carregamento
        int drawY = bounds.height()/2;
        // The bar is a frame three quarters of the width with a red fill proportional to stage,
        // capped at 10: a width of 240 gives a 180 frame, and stage 5 fills (176*5)/10+1 = 89
        // pixels.
        int totalWidth = bounds.width()*3/4;
        int divideBy = stage;
        int mult = 10;
        if (divideBy > mult) divideBy = mult;
        int drawX = (bounds.width()-totalWidth)/2;
        g.setColor(0xFFFFFF);
        g.drawRect(drawX,drawY,totalWidth, 6);
        totalWidth = ((totalWidth-2-2)*divideBy)/mult+1;
        g.setColor(0xFF0000);
        g.fillRect(drawX+1+1, drawY+1+1, totalWidth, 3);
        return;
      }
    // clipRect only narrows the clip set above.
    g.clipRect(0, 0, bounds.width(), bounds.height());

      switch (activeKinds[kindIndex])
      {
        case 0:
          drawGradient(g, bounds, 0x03141C, 0x0088D7);
          selectedWidget.paint(g, clip);
          if (showFocus)
          {
            fillWidget(g, highlight, 0xFF0000, clip);
          }
          break;
        case 1: // BS
          drawGradient(g, bounds, 0x03141C, 0x0088D7);
          // List arrows appear only on a scrollable list, and only when the selection is not at
          // the first or last row.
          if (scrollable && bsIndex > 0) drawPrevArrow(g, listArea);
          if (scrollable && bsIndex < (bsCountPlus-1)) drawNextArrow(g, listArea);

          // The current clip is saved so the rows can be clipped to listArea and the clip restored
          // afterwards.
          GameEngine oldClip = new GameEngine(g.getClipX(), g.getClipY(), g.getClipX()+g.getClipWidth(), g.getClipY()+g.getClipHeight());
          g.setClip(listArea.left,listArea.top,listArea.width(), listArea.height());

          for (int i = 0; i < bsCountPlus; i++)
          {
            drawItemPair(g, bsRects[i], bsSprites[i], bsWidgets[i], i == bsIndex);
          }
          g.setClip(oldClip.left,oldClip.top,oldClip.width(), oldClip.height());
          cornerWidget.paint(g, clip);
          break;
        case 2: // WN
          drawGradient(g, bounds, 0x03141C, 0x0088D7);
          if (scrollable && wnIndex > 0) drawPrevArrow(g, listArea);
          if (scrollable && wnIndex < (wnCount-1)) drawNextArrow(g, listArea);

          oldClip = new GameEngine(g.getClipX(), g.getClipY(), g.getClipX()+g.getClipWidth(), g.getClipY()+g.getClipHeight());
          g.setClip(listArea.left,listArea.top,listArea.width(), listArea.height());

          for (int i = 0; i < wnCount; i++)
          {
            drawItemPair(g, wnRects[i], wnSprites[i], wnWidgets[i], i == wnIndex);
          }
          g.setClip(oldClip.left,oldClip.top,oldClip.width(), oldClip.height());
          cornerWidget.paint(g, clip);
          break;
        case 3: // operadora
          // The operator page uses its own gradient colours.
          drawGradient(g, bounds, 0xFFB006, 0xF4F201);
          helpWidget.paint(g, clip);
          cornerWidget.paint(g, clip);
          if (showFocus)
          {
            fillWidget(g, highlight, 0xFF0000, clip);
          }
          break;
        default:
          break;
      }
      titleWidget.paint(g, clip);

      // Side arrows are painted only when there is another page to move to.
      if (totalCount > 1)
      {
        arrows2[0].paint(g, clip);
        arrows2[1].paint(g, clip);
      }

      leftIcon.paint(g, clip);
      rightIcon.paint(g, clip);
      if (needsRedraw)
      {
        // A full-width band two text lines high, centred vertically, filled with 0xFF and showing
        // text 1558.
        busyWidget= new InputWidget((short)bounds.left, (short)(bounds.top+(bounds.height()-(GameEngine.fontHeight(fontId2)*2))/2), (short)bounds.width(), (short)(2 * GameEngine.fontHeight(fontId2)), 1558, fontId2, (byte)1, (byte)0);
        fillWidget(g,busyWidget, 0xFF, clip);
      }
    }


// 63 = confirma; 64 = cancela

  public final void handleKey(byte key)
  {
    // 63 confirms, 64 cancels, 12 and 13 move within a list, 14 and 15 change page, 72 animates
    // the side arrows, 73 blinks the highlight, and 74 drives loading and deferred page changes.
    if (key == 63)
    {
      {
        // Stays "" for an unknown kind.
        String selectionText = "";
        switch (activeKinds[kindIndex])
        {
          case 0:
            selectionText = itemValues[0][validIndices[0][itemIndex]];
            break;
          case 1: // BS
            // Trailing rows are resolved only now: the list's listKey entry is rendered with
            // operatorValue + tailKey as template, giving null when there is no operator or no
            // entry.
            if (bsIndex == (bsCountPlus-1))
            {
              selectionText = extractValue(((MIDlet) CMIDlet.instance).getAppProperty(listKey),"BS",operatorValue == null ? null : operatorValue+tailKey);
            }
            else selectionText = itemValues[1][validIndices[1][bsIndex]];
            break;
          case 2: // WN
            if (wnIndex == (wnCount-1))
            {
              selectionText = extractValue(((MIDlet) CMIDlet.instance).getAppProperty(listKey),"WN",operatorValue == null ? null : operatorValue+tailKey);
            }
            else selectionText = itemValues[2][validIndices[2][wnIndex]];
            break;
          case 3: // operadora
            selectionText = itemValues[3][0];
            break;
          default:
            break;
        }
        // Pode ser null
        if (selectionText != null && selectionText.length() > 0 && suffixValue != null && suffixValue.length() > 0 && flagValue != null && flagValue.toLowerCase().indexOf(insertMarker,0) == -1 && flagValue.toLowerCase().indexOf(checkMarker,0) >= 0) selectionText += insertMarker+suffixValue;
        lastText = selectionText;
        // lastText is set before the key is posted, so whatever handles key 75 sees the result.
        GameEngine.postKey(75);
        return;
      }
    }
    else if (key == 64) // cancela
    {
      lastText = null;
      GameEngine.postKey(76);
      return;
    }
    else if (key == 12) // para cima
    {
      lastText = null;
      // Up and down act only on list pages; other kinds return without repainting.
      switch (activeKinds[kindIndex])
      {
        case 1:
          if (bsIndex > 0)
          {
            bsIndex--;

            // Scrolls only when the list overflows and the newly selected row lies above the
            // visible area; every row then moves down by one rowHeight.
            boolean shiftAll = (this.listArea.height() < (rowHeight*(bsCountPlus))) && bsRects[bsIndex].top < listArea.top;
            for (int i = 0; i < bsCountPlus; i++)
            {
              if (shiftAll) bsRects[i].offset(0, rowHeight);
            }
            if (shiftAll)
            {
              GameEngine area2 = new GameEngine(listArea);
              // The repaint area grows vertically and moves up by 7 + margin2, so the arrows above
              // and below the list are redrawn too; with margin2 3 it moves up by 10.
              area2.grow(0,2*(7+margin2));
              area2.offset(0,-(7+margin2));
              this.drawAt(area2);
            }
            else drawAt(listArea);
          }
          break;
        case 2: // WN
          if (wnIndex > 0)
          {
            wnIndex--;

            boolean shiftAll = (this.listArea.height() < (rowHeight*(wnCount))) && wnRects[wnIndex].top < listArea.top;
            for (int i = 0; i < wnCount; i++)
            {
              if (shiftAll) wnRects[i].offset(0, rowHeight);
            }
            if (shiftAll)
            {
              GameEngine area2 = new GameEngine(listArea);
              area2.grow(0,2*(7+margin2));
              area2.offset(0,-(7+margin2));
              this.drawAt(area2);
            }
            else drawAt(listArea);
          }
          break;
        default:
          return;
      }
    }
    else if (key == 13) // para baixo
    {
      lastText = null;
      switch (activeKinds[kindIndex])
      {
        case 1: // BS
          if (bsIndex < (bsCountPlus-1))
          {
            bsIndex++;
            // Mirror of the up case: scrolls when the new row's top reaches the list bottom,
            // moving every row up by one rowHeight.
            boolean shiftAll = (this.listArea.height() < (rowHeight*(bsCountPlus))) && bsRects[bsIndex].top>=(listArea.top+listArea.height());
            for (int i = 0; i < bsCountPlus; i++)
            {
              if (shiftAll) bsRects[i].offset(0, -rowHeight);
            }

            if (shiftAll)
            {
              GameEngine area2 = new GameEngine(listArea);
              area2.grow(0,2*(7+margin2));
              area2.offset(0,-(7+margin2)); // inclui as setas acima e abaixo da lista
              this.drawAt(area2);
            }
            else this.drawAt(listArea);
          }
          break;
        case 2: // WN
          if (wnIndex < (wnCount-1))
          {
            wnIndex++;
            boolean shiftAll = (this.listArea.height() < (rowHeight*(wnCount))) && wnRects[wnIndex].top>=(listArea.top+listArea.height());
            for (int i = 0; i < wnCount; i++)
            {
              if (shiftAll) wnRects[i].offset(0, -rowHeight);
            }

            if (shiftAll)
            {
              GameEngine area2 = new GameEngine(listArea);
              area2.grow(0,2*(7+margin2));
              area2.offset(0,-(7+margin2)); // inclui as setas acima e abaixo da lista
              this.drawAt(area2);
            }
            else this.drawAt(listArea);
          }
          break;
        default: return;
      }
    }
    else if (key == 14) // página anterior
    {
      lastText = null;
      // With one page or none, the page keys only clear lastText.
      if (totalCount > 1)
      {
        // With earlier items on an item page, the previous item replaces this one on the same
        // kind. Otherwise the kind before is chosen, and itemIndex is set to the last item, so
        // arriving at the items from the next kind shows the last one. At item 0 on kind index 0,
        // pendingKind becomes -1 and setState wraps it to the last kind.
        if (activeKinds[kindIndex] == 0 && itemIndex > 0)
        {
          itemIndex--;
          pendingKind = kindIndex; // mesma página
        }
        else
        {
          itemIndex = itemCount-1;
          pendingKind = kindIndex -1; // muda de página
        }

        // The change happens on the next key 74: needsRedraw makes paint show the busy banner,
        // then key 74 unloads the old images and calls setState.
        GameEngine.bindKey(this, (byte)74); // a troca acontece no próximo evento 74
        needsRedraw = true;
        repaint(anchor);
        return;
      }
    }
    else if (key == 15) // próxima página
    {
      lastText = null;
      if (totalCount > 1)
      {
        // Going past the last item, or forward from any other kind, moves to the next kind with
        // itemIndex 0, so the items start at the first one; setState wraps past the end to kind 0.
        if (activeKinds[kindIndex] == 0 && itemIndex < (itemCount-1))
        {
          itemIndex++;
          pendingKind = kindIndex; // mesma página
        }
        else
        {
          itemIndex = 0;
          pendingKind = kindIndex + 1; // muda de página
        }

        GameEngine.bindKey(this, (byte)74); // a troca acontece no próximo evento 74
        needsRedraw = true;
        repaint(anchor);
        return;
      }
    }
    else if (key == 72) // animação das setas laterais
    {
      // The arrows bounce: the direction flips when the left arrow reaches x scrollLimit moving
      // right or x 0 moving left, so it moves between 0 and 6 while the right arrow mirrors it.
      if ((scrollRight && arrows2[0].bounds.left >= scrollLimit) || (!scrollRight && arrows2[0].bounds.left <= 0))
      {
        scrollRight= !scrollRight;
      }

      if (scrollRight)
      {
        for (int i = 0; i < 2; i++)
        {
          arrowGrid[0][i].bounds.offset(scrollStep2,0);
          arrowGrid[1][i].bounds.offset(-scrollStep2,0);
        }
      }
      else
      {
        for (int i = 0; i < 2; i++)
        {
          arrowGrid[0][i].bounds.offset(-scrollStep2,0);
          arrowGrid[1][i].bounds.offset(scrollStep2,0);
        }
      }

      // The repaint area merges both painted arrows, widened by one step on each side so it also
      // covers where they were before this move.
      GameEngine area = new GameEngine(arrowGrid[0][0].bounds);
      area.mergeWith(arrowGrid[1][0].bounds, false);
      area.grow(2*scrollStep2, 0);
      area.offset(-scrollStep2, 0);
      drawAt(area);
      return;
    }
    else if (key == 73) // pisca o destaque
    {
      // Flipping showFocus and repainting selectorArea makes the highlight blink on each key 73.
      showFocus = !showFocus;
      drawAt(selectorArea);
      return;
    }
    else if (key == 74)
    {
      // During loading each key 74 runs one stage; once stage 10 has run, stage is 11 and this
      // branch is skipped.
      if (inIntro && stage <= maxStage)
      {
         nextLoadStage();
         return;
      }
      if (needsRedraw)
      {
        // Item pages loaded only their own image, so only currentCode is unloaded; other kinds
        // unload every image of their kind.
        if (activeKinds[kindIndex] == 0)
        {
          unloadImage(currentCode);
        }
        else unloadKindImages(activeKinds[kindIndex]);
        // Key 74 is unbound again, so it stays bound only while a page change is pending.
        GameEngine.unbindKey(this, (byte)74);
        setState(pendingKind);
        needsRedraw = false;
        repaint(anchor);
      }
    }
  }


}
