/*
 * Holds a flat table of named int constants. Each field is public static final with a literal
 * initializer, so each is a compile-time constant that javac copies into every class reading it; a
 * changed value reaches those classes only when they are recompiled. Fields are sorted by name in
 * ASCII order (uppercase before lowercase), and their values rise strictly down the list with gaps
 * between runs. No value can therefore be computed from another.
 */
package resources;

/**
 * Being abstract only stops instantiation with new; there are no methods, and fields are read as
 * Attr.name or used as switch case labels.
 */
public abstract class Attr {
	/**
	 * The first 34 fields, actionBarDivider through actionProviderClass, hold the unbroken run
	 * 2130968576 to 2130968609, one apart in list order.
	 */
	public static final int actionBarDivider = 2130968576;
	public static final int actionBarItemBackground = 2130968577;
	public static final int actionBarPopupTheme = 2130968578;
	public static final int actionBarSize = 2130968579;
	public static final int actionBarSplitStyle = 2130968580;
	public static final int actionBarStyle = 2130968581;
	public static final int actionBarTabBarStyle = 2130968582;
	public static final int actionBarTabStyle = 2130968583;
	public static final int actionBarTabTextStyle = 2130968584;
	public static final int actionBarTheme = 2130968585;
	public static final int actionBarWidgetTheme = 2130968586;
	public static final int actionButtonStyle = 2130968587;
	/**
	 * Within that run, actionDropDownStyle is 2130968588 because it follows the twelve actionBar
	 * and actionButton fields: 2130968576 + 12.
	 */
	public static final int actionDropDownStyle = 2130968588;
	public static final int actionLayout = 2130968589;
	public static final int actionMenuTextAppearance = 2130968590;
	public static final int actionMenuTextColor = 2130968591;
	/**
	 * The fifteen actionMode fields take 2130968592 through 2130968606 in name order, so
	 * actionModeBackground is lowest and actionModeWebSearchDrawable highest.
	 */
	public static final int actionModeBackground = 2130968592;
	public static final int actionModeCloseButtonStyle = 2130968593;
	public static final int actionModeCloseContentDescription = 2130968594;
	public static final int actionModeCloseDrawable = 2130968595;
	public static final int actionModeCopyDrawable = 2130968596;
	public static final int actionModeCutDrawable = 2130968597;
	public static final int actionModeFindDrawable = 2130968598;
	public static final int actionModePasteDrawable = 2130968599;
	public static final int actionModePopupWindowStyle = 2130968600;
	public static final int actionModeSelectAllDrawable = 2130968601;
	public static final int actionModeShareDrawable = 2130968602;
	public static final int actionModeSplitBackground = 2130968603;
	public static final int actionModeStyle = 2130968604;
	public static final int actionModeTheme = 2130968605;
	public static final int actionModeWebSearchDrawable = 2130968606;
	public static final int actionOverflowButtonStyle = 2130968607;
	public static final int actionOverflowMenuStyle = 2130968608;
	public static final int actionProviderClass = 2130968609;
	/**
	 * The first break in the sequence: actionViewClass is 2130968611, so no field holds
	 * 2130968610, and actionProviderClass + 1 matches nothing here.
	 */
	public static final int actionViewClass = 2130968611;
	/**
	 * From here the steps vary: 2130968618, then the four alertDialog fields at 2130968623 to
	 * 2130968626, then allowStacking at 2130968627.
	 */
	public static final int activityChooserViewStyle = 2130968618;
	public static final int alertDialogButtonGroupStyle = 2130968623;
	public static final int alertDialogCenterButtons = 2130968624;
	public static final int alertDialogStyle = 2130968625;
	public static final int alertDialogTheme = 2130968626;
	public static final int allowStacking = 2130968627;
	public static final int alphabeticModifiers = 2130968629;
	public static final int arrowHeadLength = 2130968639;
	public static final int arrowShaftLength = 2130968640;
	public static final int autoCompleteTextViewStyle = 2130968643;
	/**
	 * The five autoSize fields are consecutive, 2130968645 to 2130968649, ordered Max, Min,
	 * Preset, Step, Type by ASCII name.
	 */
	public static final int autoSizeMaxTextSize = 2130968645;
	public static final int autoSizeMinTextSize = 2130968646;
	public static final int autoSizePresetSizes = 2130968647;
	public static final int autoSizeStepGranularity = 2130968648;
	public static final int autoSizeTextType = 2130968649;
	/**
	 * background is 2130968652, but the next field, backgroundSplit, is 2130968659, a step of 7.
	 */
	public static final int background = 2130968652;
	public static final int backgroundSplit = 2130968659;
	public static final int backgroundStacked = 2130968660;
	public static final int backgroundTint = 2130968661;
	public static final int backgroundTintMode = 2130968662;
	public static final int barLength = 2130968680;
	public static final int borderlessButtonStyle = 2130968698;
	/**
	 * The five buttonBar fields run 2130968717 to 2130968721, and buttonCompat and buttonGravity
	 * continue to 2130968723.
	 */
	public static final int buttonBarButtonStyle = 2130968717;
	public static final int buttonBarNegativeButtonStyle = 2130968718;
	public static final int buttonBarNeutralButtonStyle = 2130968719;
	public static final int buttonBarPositiveButtonStyle = 2130968720;
	public static final int buttonBarStyle = 2130968721;
	public static final int buttonCompat = 2130968722;
	public static final int buttonGravity = 2130968723;
	public static final int buttonIconDimen = 2130968725;
	public static final int buttonPanelSideLayout = 2130968728;
	public static final int buttonStyle = 2130968730;
	public static final int buttonStyleSmall = 2130968731;
	public static final int buttonTint = 2130968732;
	public static final int buttonTintMode = 2130968733;
	/**
	 * checkMarkCompat sorts before checkboxStyle because uppercase M precedes lowercase b in
	 * ASCII; values follow that order, 2130968752 then 2130968755.
	 */
	public static final int checkMarkCompat = 2130968752;
	public static final int checkMarkTint = 2130968753;
	public static final int checkMarkTintMode = 2130968754;
	public static final int checkboxStyle = 2130968755;
	public static final int checkedTextViewStyle = 2130968766;
	public static final int closeIcon = 2130968795;
	public static final int closeItemLayout = 2130968802;
	public static final int collapseContentDescription = 2130968803;
	public static final int collapseIcon = 2130968804;
	/**
	 * color through colorButtonNormal run 2130968814 to 2130968817; the next field,
	 * colorControlActivated, is 2130968819, so no field holds 2130968818.
	 */
	public static final int color = 2130968814;
	public static final int colorAccent = 2130968815;
	public static final int colorBackgroundFloating = 2130968816;
	public static final int colorButtonNormal = 2130968817;
	public static final int colorControlActivated = 2130968819;
	public static final int colorControlHighlight = 2130968820;
	public static final int colorControlNormal = 2130968821;
	public static final int colorError = 2130968822;
	/**
	 * colorPrimary and colorPrimaryDark are two apart, 2130968847 and 2130968849.
	 */
	public static final int colorPrimary = 2130968847;
	public static final int colorPrimaryDark = 2130968849;
	public static final int colorSwitchThumbNormal = 2130968871;
	public static final int commitIcon = 2130968877;
	/**
	 * The seven content fields hold consecutive values from 2130968885 to 2130968891.
	 */
	public static final int contentDescription = 2130968885;
	public static final int contentInsetEnd = 2130968886;
	public static final int contentInsetEndWithActions = 2130968887;
	public static final int contentInsetLeft = 2130968888;
	public static final int contentInsetRight = 2130968889;
	public static final int contentInsetStart = 2130968890;
	public static final int contentInsetStartWithNavigation = 2130968891;
	public static final int controlBackground = 2130968901;
	public static final int customNavigationLayout = 2130968932;
	public static final int defaultQueryHint = 2130968941;
	/**
	 * dialogCornerRadius through divider run 2130968947 to 2130968951; the following divider
	 * fields skip to 2130968953, 2130968956 and 2130968958.
	 */
	public static final int dialogCornerRadius = 2130968947;
	public static final int dialogPreferredPadding = 2130968948;
	public static final int dialogTheme = 2130968949;
	public static final int displayOptions = 2130968950;
	public static final int divider = 2130968951;
	public static final int dividerHorizontal = 2130968953;
	public static final int dividerPadding = 2130968956;
	public static final int dividerVertical = 2130968958;
	/**
	 * Ten fields, drawableBottomCompat through drawerArrowStyle, hold 2130968963 to 2130968972
	 * without a gap.
	 */
	public static final int drawableBottomCompat = 2130968963;
	public static final int drawableEndCompat = 2130968964;
	public static final int drawableLeftCompat = 2130968965;
	public static final int drawableRightCompat = 2130968966;
	public static final int drawableSize = 2130968967;
	public static final int drawableStartCompat = 2130968968;
	public static final int drawableTint = 2130968969;
	public static final int drawableTintMode = 2130968970;
	public static final int drawableTopCompat = 2130968971;
	public static final int drawerArrowStyle = 2130968972;
	/**
	 * dropDownListViewStyle precedes dropdownListPreferredItemHeight because uppercase D sorts
	 * before lowercase d; their values are 2130968976 and 2130968977.
	 */
	public static final int dropDownListViewStyle = 2130968976;
	public static final int dropdownListPreferredItemHeight = 2130968977;
	public static final int editTextBackground = 2130968980;
	public static final int editTextColor = 2130968981;
	public static final int editTextStyle = 2130968982;
	public static final int elevation = 2130968983;
	public static final int emojiCompatEnabled = 2130968987;
	/**
	 * From this field the values enter 2130969xxx, but they still rise strictly down the list.
	 */
	public static final int expandActivityOverflowButtonDrawable = 2130969011;
	public static final int firstBaselineToTopHeight = 2130969044;
	public static final int fontFamily = 2130969080;
	public static final int fontVariationSettings = 2130969089;
	public static final int gapBetweenBars = 2130969095;
	public static final int goIcon = 2130969097;
	public static final int height = 2130969102;
	public static final int hideOnContentScroll = 2130969110;
	public static final int homeAsUpIndicator = 2130969116;
	public static final int homeLayout = 2130969117;
	public static final int icon = 2130969122;
	public static final int iconTint = 2130969128;
	public static final int iconTintMode = 2130969129;
	public static final int iconifiedByDefault = 2130969130;
	public static final int imageButtonStyle = 2130969133;
	public static final int indeterminateProgressStyle = 2130969135;
	public static final int initialActivityCount = 2130969142;
	public static final int isLightTheme = 2130969144;
	public static final int itemPadding = 2130969158;
	public static final int lastBaselineToBottomHeight = 2130969189;
	public static final int layout = 2130969195;
	/**
	 * At 2130969265, lineHeight is 70 above layout's 2130969195, the widest step between
	 * neighbouring fields in the table.
	 */
	public static final int lineHeight = 2130969265;
	/**
	 * The fifteen list fields from listChoiceBackgroundIndicator to listPreferredItemPaddingStart
	 * hold 2130969268 to 2130969282 with no gap.
	 */
	public static final int listChoiceBackgroundIndicator = 2130969268;
	public static final int listChoiceIndicatorMultipleAnimated = 2130969269;
	public static final int listChoiceIndicatorSingleAnimated = 2130969270;
	public static final int listDividerAlertDialog = 2130969271;
	public static final int listItemLayout = 2130969272;
	public static final int listLayout = 2130969273;
	public static final int listMenuViewStyle = 2130969274;
	public static final int listPopupWindowStyle = 2130969275;
	public static final int listPreferredItemHeight = 2130969276;
	public static final int listPreferredItemHeightLarge = 2130969277;
	public static final int listPreferredItemHeightSmall = 2130969278;
	public static final int listPreferredItemPaddingEnd = 2130969279;
	public static final int listPreferredItemPaddingLeft = 2130969280;
	public static final int listPreferredItemPaddingRight = 2130969281;
	public static final int listPreferredItemPaddingStart = 2130969282;
	public static final int logo = 2130969284;
	public static final int logoDescription = 2130969286;
	/**
	 * This stretch is sparse: maxButtonHeight 2130969344, then measureWithLargestChild 2130969352,
	 * menu 2130969353 and multiChoiceItemLayout 2130969405.
	 */
	public static final int maxButtonHeight = 2130969344;
	public static final int measureWithLargestChild = 2130969352;
	public static final int menu = 2130969353;
	public static final int multiChoiceItemLayout = 2130969405;
	public static final int navigationContentDescription = 2130969406;
	public static final int navigationIcon = 2130969407;
	public static final int navigationMode = 2130969409;
	public static final int numericModifiers = 2130969416;
	public static final int overlapAnchor = 2130969424;
	public static final int paddingBottomNoButtons = 2130969426;
	public static final int paddingEnd = 2130969428;
	public static final int paddingStart = 2130969431;
	public static final int paddingTopNoTitle = 2130969433;
	public static final int panelBackground = 2130969435;
	public static final int panelMenuListTheme = 2130969436;
	public static final int panelMenuListWidth = 2130969437;
	/**
	 * The three popup fields run 2130969456 to 2130969458.
	 */
	public static final int popupMenuStyle = 2130969456;
	public static final int popupTheme = 2130969457;
	public static final int popupWindowStyle = 2130969458;
	public static final int preserveIconSpacing = 2130969462;
	public static final int progressBarPadding = 2130969464;
	public static final int progressBarStyle = 2130969465;
	public static final int queryBackground = 2130969466;
	public static final int queryHint = 2130969467;
	public static final int radioButtonStyle = 2130969469;
	public static final int ratingBarStyle = 2130969471;
	public static final int ratingBarStyleIndicator = 2130969472;
	public static final int ratingBarStyleSmall = 2130969473;
	public static final int searchHintIcon = 2130969489;
	public static final int searchIcon = 2130969490;
	public static final int searchViewStyle = 2130969492;
	public static final int seekBarStyle = 2130969493;
	public static final int selectableItemBackground = 2130969494;
	public static final int selectableItemBackgroundBorderless = 2130969495;
	/**
	 * showAsAction through showTitle step unevenly, 2130969512, 2130969514, 2130969518,
	 * 2130969519.
	 */
	public static final int showAsAction = 2130969512;
	public static final int showDividers = 2130969514;
	public static final int showText = 2130969518;
	public static final int showTitle = 2130969519;
	public static final int singleChoiceItemLayout = 2130969527;
	public static final int spinBars = 2130969536;
	public static final int spinnerDropDownItemStyle = 2130969537;
	public static final int spinnerStyle = 2130969538;
	public static final int splitTrack = 2130969539;
	public static final int srcCompat = 2130969540;
	/**
	 * state_above_anchor is the only name with underscores; it sorts after srcCompat because t
	 * follows r.
	 */
	public static final int state_above_anchor = 2130969551;
	/**
	 * subMenuArrow precedes submitBackground since uppercase M sorts before lowercase m.
	 */
	public static final int subMenuArrow = 2130969565;
	public static final int submitBackground = 2130969570;
	public static final int subtitle = 2130969571;
	public static final int subtitleTextAppearance = 2130969573;
	public static final int subtitleTextColor = 2130969574;
	public static final int subtitleTextStyle = 2130969575;
	public static final int suggestionRowLayout = 2130969579;
	/**
	 * The four switch fields hold 2130969581 to 2130969584.
	 */
	public static final int switchMinWidth = 2130969581;
	public static final int switchPadding = 2130969582;
	public static final int switchStyle = 2130969583;
	public static final int switchTextAppearance = 2130969584;
	public static final int textAllCaps = 2130969618;
	/**
	 * The textAppearance fields hold 2130969641, 2130969643 to 2130969645 and 2130969647 to
	 * 2130969650, with two gaps inside one group of names.
	 */
	public static final int textAppearanceLargePopupMenu = 2130969641;
	public static final int textAppearanceListItem = 2130969643;
	public static final int textAppearanceListItemSecondary = 2130969644;
	public static final int textAppearanceListItemSmall = 2130969645;
	public static final int textAppearancePopupMenuHeader = 2130969647;
	public static final int textAppearanceSearchResultSubtitle = 2130969648;
	public static final int textAppearanceSearchResultTitle = 2130969649;
	public static final int textAppearanceSmallPopupMenu = 2130969650;
	public static final int textColorAlertDialogListItem = 2130969656;
	public static final int textColorSearchUrl = 2130969657;
	public static final int textLocale = 2130969668;
	public static final int theme = 2130969670;
	public static final int thickness = 2130969671;
	public static final int thumbTextPadding = 2130969682;
	public static final int thumbTint = 2130969683;
	public static final int thumbTintMode = 2130969684;
	public static final int tickMark = 2130969690;
	public static final int tickMarkTint = 2130969691;
	public static final int tickMarkTintMode = 2130969692;
	public static final int tint = 2130969696;
	public static final int tintMode = 2130969697;
	public static final int title = 2130969699;
	/**
	 * The six titleMargin fields run 2130969703 to 2130969708; titleMargins comes last because
	 * uppercase T sorts before lowercase s.
	 */
	public static final int titleMargin = 2130969703;
	public static final int titleMarginBottom = 2130969704;
	public static final int titleMarginEnd = 2130969705;
	public static final int titleMarginStart = 2130969706;
	public static final int titleMarginTop = 2130969707;
	public static final int titleMargins = 2130969708;
	public static final int titleTextAppearance = 2130969710;
	public static final int titleTextColor = 2130969711;
	public static final int titleTextStyle = 2130969713;
	public static final int toolbarNavigationButtonStyle = 2130969716;
	public static final int toolbarStyle = 2130969717;
	public static final int tooltipForegroundColor = 2130969719;
	public static final int tooltipFrameBackground = 2130969720;
	public static final int tooltipText = 2130969722;
	public static final int track = 2130969727;
	public static final int trackTint = 2130969740;
	public static final int trackTintMode = 2130969741;
	/**
	 * viewInflaterClass at 2130969766 and voiceIcon at 2130969768 are two apart.
	 */
	public static final int viewInflaterClass = 2130969766;
	public static final int voiceIcon = 2130969768;
	/**
	 * The final ten window fields hold consecutive values, 2130969775 through 2130969784, the
	 * highest in the table.
	 */
	public static final int windowActionBar = 2130969775;
	public static final int windowActionBarOverlay = 2130969776;
	public static final int windowActionModeOverlay = 2130969777;
	public static final int windowFixedHeightMajor = 2130969778;
	public static final int windowFixedHeightMinor = 2130969779;
	public static final int windowFixedWidthMajor = 2130969780;
	public static final int windowFixedWidthMinor = 2130969781;
	public static final int windowMinWidthMajor = 2130969782;
	public static final int windowMinWidthMinor = 2130969783;
	public static final int windowNoTitle = 2130969784;
}
