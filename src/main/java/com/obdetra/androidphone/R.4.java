package com.obdetra.androidphone;

public final class R {
    public static final class string {
        public static final int MENU_ITEM_EXPORT=2131099859;
    	public static final int MENU_SEARCH_ALL_ACCOUNTS=2131100519;
        public static final int MENU_TITLE_ABOUT_OBDETRA=2131099907;
        public static final int MENU_TITLE_BRING_ALL_TO_FRONT=2131099929;
        public static final int MENU_TITLE_COPY=2131099924;
        public static final int MENU_TITLE_CUT=2131099923;
        public static final int MENU_TITLE_FILE=2131099914;
        public static final int MENU_TITLE_HIDE_OBDETRA=2131099910;
        public static final int MENU_TITLE_HIDE_OTHERS=2131099911;
        public static final int MENU_TITLE_MINIMIZE=2131099927;
        public static final int MENU_TITLE_NEW_ACCOUNT=2131099915;
        public static final int MENU_TITLE_NEW_ADJUST_BALANCE=2131099920;
        public static final int MENU_TITLE_NEW_BUDGET=2131099916;
        public static final int MENU_TITLE_NEW_EXPENSE=2131099917;
        public static final int MENU_TITLE_NEW_INCOME=2131099918;
        public static final int MENU_TITLE_NEW_TRANSFER=2131099919;
        public static final int MENU_TITLE_PIN_PROTECTION=2131099925;
        public static final int MENU_TITLE_PREFERENCES=2131099908;
        public static final int MENU_TITLE_PRODUCT_HELP=2131099930;
        public static final int MENU_TITLE_QUIT_OBDETRA=2131099913;
        public static final int MENU_TITLE_REDO=2131099922;
        public static final int MENU_TITLE_REGISTER=2131099765;
        public static final int MENU_TITLE_SERVICES=2131099909;
        public static final int MENU_TITLE_SHOW_ALL=2131099912;
        public static final int MENU_TITLE_UNDO=2131099921;
        public static final int MENU_TITLE_UPDATES=2131099756;
        public static final int MENU_TITLE_WINDOW=2131099926;
        public static final int MENU_TITLE_ZOOM=2131099928;
        public static final int MESSAGE_SEARCH_TRANSACTIONS_FILTERED=2131100526;
        public static final int MONTH_NAME_APRIL=2131100215;
        public static final int MONTH_NAME_AUGUST=2131100216;
        public static final int MONTH_NAME_DECEMBER=2131100217;
        public static final int MONTH_NAME_FEBRUARY=2131100218;
        public static final int MONTH_NAME_JANUARY=2131100219;
        public static final int MONTH_NAME_JULY=2131100220;
        public static final int MONTH_NAME_JUNE=2131100221;
        public static final int MONTH_NAME_MARCH=2131100222;
        public static final int MONTH_NAME_MAY=2131100223;
        public static final int MONTH_NAME_NOVEMBER=2131100224;
        public static final int MONTH_NAME_OCTOBER=2131100225;
        public static final int MONTH_NAME_SEPTEMBER=2131100226;
        public static final int MSGN_ACTIVATION_CODE_ALREADY_USED_UP=2131099734;
        public static final int MSG_COPIED_DATABASE_TO_LOCATION=2131099715;
        public static final int MSG_DELETE_FILE_CONFIRMATION=2131099728;
        public static final int MSG_ERROR_IMPORT_FROM_CLIPBOARD=2131099724;
        public static final int MSG_FILE_COULD_NOT_BE_OPENED=2131099730;
        public static final int MSG_IMPORT_NO_FILE_MANAGER_FOUND=2131099707;
        public static final int MSG_INVALID_ACTIVATION_CODE=2131099763;
        public static final int MSG_NO_EMAIL_CLIENT_FOUND=2131099706;
        public static final int MSG_SELECT_EMAIL_CLIENT=2131099683;
        public static final int MSG_SELECT_SAVE_LOCATION=2131099699;
        public static final int MSG_SUSPENDED_ACTIVATION_CODE=2131099733;
        public static final int MSG_UNSUPPORTED_IMPORT_FILE_FORMAT=2131099708;
        public static final int MULTIEDIT_VARIOUS_TEXT=2131099941;
        public static final int NEXT_12_MONTHS=2131099974;
        public static final int NEXT_3_MONTHS=2131100227;
        public static final int NEXT_6_MONTHS=2131099973;
        public static final int NEXT_MONTH=2131100228;
        public static final int NEXT_WEEK=2131100229;
        public static final int NEXT_YEAR=2131100230;
        public static final int NOT_ENOUGH_DISK_SPACE=2131099717;
        public static final int OFX_IMPORT_ATM_CASH_VIRTUAL_ACCOUNT_NAME=2131099885;
        public static final int OUT_OF=2131099721;
        public static final int PASSWORD_DOES_NOT_MATCH=2131100231;
        public static final int PAYMENT_DUE_DATE_HELP=2131100232;
        public static final int PIN_PASSWORDS_DO_NOT_MATCH=2131099861;
        public static final int REPORT_FILE_SAVE_PROMPT=2131099942;
        public static final int SAVE_ON_DEVICE=2131099701;
        public static final int SAVE_TO_EXTERNAL_LOCATION=2131099700;
        public static final int SAVING_IMAGE=2131099716;
        public static final int SETTINGS_TITLE_ABOUT_HELP=2131100234;
        public static final int SETTINGS_TITLE_ACCOUNTS_BUDGETS_ORDER=2131100235;
        public static final int SETTINGS_TITLE_CATEGORIES=2131100236;
        public static final int SETTINGS_TITLE_CURRENCIES=2131100237;
        public static final int SETTINGS_TITLE_CURRENCIES_SELECT_LOCAL=2131100505;
        public static final int SETTINGS_TITLE_GENERAL=2131100506;
        public static final int SETTINGS_TITLE_NEW_EXPENSE_CATEGORY=2131100238;
        public static final int SETTINGS_TITLE_NEW_INCOME_CATEGORY=2131100239;
        public static final int SETTINGS_TITLE_PAYEES=2131100507;
        public static final int SETTINGS_TITLE_THEMES=2131100240;
        public static final int SORT_DEFAULT=2131099829;
        public static final int STR_REPEAT_EVERY_DAY=2131099998;
        public static final int STR_REPEAT_EVERY_DAYS=2131100001;
        public static final int STR_REPEAT_EVERY_MONTH=2131099997;
        public static final int STR_REPEAT_EVERY_MONTHS=2131100000;
        public static final int STR_REPEAT_EVERY_YEAR=2131099999;
        public static final int STR_REPEAT_EVERY_YEARS=2131100002;
        public static final int SYNC_MIGRATION_SECURITY_QUESTIONS_TITLE=2131099748;
        public static final int SYNC_RECEIPTS_AND_ATTACHEMENTS_ON_WIFI_ONLY=2131099719;
        public static final int SYNC_SECURITY_ANSWER_LABEL=2131099736;
        public static final int SYNC_SECURITY_ANSWER_PLACEHOLDER=2131099737;
        public static final int SYNC_SECURITY_QUESTION1=2131099741;
        public static final int SYNC_SECURITY_QUESTION2=2131099742;
        public static final int SYNC_SECURITY_QUESTION3=2131099743;
        public static final int SYNC_SECURITY_QUESTION4=2131099744;
        public static final int SYNC_SECURITY_QUESTION5=2131099745;
        public static final int SYNC_SECURITY_QUESTION6=2131099746;
        public static final int SYNC_SECURITY_QUESTION7=2131099747;
        public static final int SYNC_SECURITY_QUESTION_LABEL=2131099735;
        public static final int SYNC_STEP_1_DESC=2131100241;
        public static final int SYNC_STEP_2_DESC=2131100242;
        public static final int SYNC_STEP_3_DESC=2131100243;
        public static final int SYNC_STEP_4_DESC=2131100244;
        public static final int SYNC_STEP_5_DESC=2131100245;
        public static final int TEXT_BUDGET_HELP=2131100246;
        public static final int TEXT_CONVERT_TO_REFUND_TRANSACTION_HELP=2131099818;
        public static final int TEXT_DEPOSIT_TRANSACTION_HELP=2131100247;
        public static final int TEXT_MIGRATION_ASSISTANT_TEXT=2131100248;
        public static final int TEXT_REFUND_HELP=2131099769;
        public static final int TEXT_ST_HELP=2131100249;
        public static final int TEXT_ST_TRANSFER_HELP=2131100250;
        public static final int TEXT_ST_WITHDRAW_HELP=2131100251;
        public static final int TEXT_SYNC_MIGRATION_SECURITY_QUESTIONS_HELP=2131099749;
        public static final int TEXT_TRANSACTION_RECONCILE_HELP=2131100252;
        public static final int TEXT_TRANSACTION_TRANSFER_HELP=2131100253;
        public static final int TEXT_TRANSACTION_WITHDRAW_HELP=2131100254;
        public static final int THIS_MONTH=2131100255;
        public static final int THIS_WEEK=2131100256;
        public static final int THIS_YEAR=2131100257;
        public static final int TRANSFER_BETWEEN_A_B=2131100258;
        public static final int TRANSFER_FROM_A=2131100259;
        public static final int TRANSFER_TO_A=2131100260;
        public static final int UNKNOWN=2131099684;
        public static final int UNNAMED_TRANSACTION=2131100261;
        public static final int VALIDATE_ACCOUNT_CREDIT_LIMIT=2131100517;
        public static final int VALIDATE_ACCOUNT_EMPTY_PANE=2131100520;
        public static final int VALIDATE_ACCOUNT_ENTER_NAME=2131100521;
        public static final int VALIDATE_ACCOUNT_OPENING_BALANCE=2131100522;
        public static final int WEEK_DAY_NAME_FRIDAY=2131100262;
        public static final int WEEK_DAY_NAME_MONDAY=2131100263;
        public static final int WEEK_DAY_NAME_SATURDAY=2131100264;
        public static final int WEEK_DAY_NAME_SUNDAY=2131100265;
        public static final int WEEK_DAY_NAME_THURSDAY=2131100266;
        public static final int WEEK_DAY_NAME_TUESDAY=2131100267;
        public static final int WEEK_DAY_NAME_WEDNESDAY=2131100268;
        public static final int WIDGET_NAME_ACCOUNTS=2131099690;
        public static final int WIDGET_NAME_BUDGETS=2131099691;
        public static final int WIDGET_NAME_NET_WORTH=2131099689;
        public static final int WIDGET_NAME_SCHEDULED=2131099692;
        public static final int WINDOW_TITLE_SOFTWARE_UPDATE=2131099774;
        public static final int WRN_BUDGETS_FOR_SAME_TIMEFRAME_EXIST=2131100269;
        public static final int WRN_BUDGET_CANT_CREATE_IN_PAST=2131100270;
        public static final int WRN_BUDGET_END_DATE_IS_BEFORE_START_DATE=2131100271;
        public static final int WRN_BUDGET_MONEY_TRANSFER_SET_OFF=2131100272;
        public static final int WRN_BUDGET_MONEY_TRANSFER_SET_ON=2131100273;
        public static final int WRN_BUDGET_WITH_SAME_NAME_EXIST=2131100274;
        public static final int WRN_CANT_LINK_TRANSFER_TO_SAME_ACCOUNT=2131099812;
        public static final int WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET=2131100275;
        public static final int WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGETS=2131100276;
        public static final int WRN_DELETE_REPORT=2131100277;
        public static final int WRN_EMPTY_ACCOUNT_BALANCE_REPORT=2131100278;
        public static final int WRN_EMPTY_CATEGORIES_MONEY_REPORT=2131100279;
        public static final int WRN_EMPTY_COMPARE_BUDGETS_REPORT=2131100508;
        public static final int WRN_EMPTY_PAYEES_MONEY_REPORT=2131100509;
        public static final int WRN_NEED_ACCOUNT_TO_CREATE_BUDGET=2131100280;
        public static final int androidSettingsAccountsAppIdentifier=2131099686;
        public static final int appVersion=2131099656;
        public static final int app_name=2131099648;
        public static final int app_name_analytics=2131099649;
        public static final int asterisk=2131099661;
        public static final int blank=2131099658;
        public static final int dot=2131099660;
        public static final int dummy=2131099657;
        public static final int dummyDate=2131099688;
        public static final int dummyGroceries=2131099687;
        public static final int dummyNumeric2digits=2131099662;
        public static final int email=2131099651;
        public static final int facebook=2131099654;
        public static final int image_contentDescription=2131099650;
        public static final int keyboard_=2131099682;
        public static final int keyboard_Cancel=2131099675;
        public static final int keyboard_asterisk=2131099674;
        public static final int keyboard_divide=2131099677;
        public static final int keyboard_dot=2131099681;
        public static final int keyboard_equal=2131099680;
        public static final int keyboard_lessThan=2131099685;
        public static final int keyboard_minus=2131099678;
        public static final int keyboard_minusPlus=2131099676;
        public static final int keyboard_pad_0=2131099673;
        public static final int keyboard_pad_1=2131099664;
        public static final int keyboard_pad_2=2131099665;
        public static final int keyboard_pad_3=2131099666;
        public static final int keyboard_pad_4=2131099667;
        public static final int keyboard_pad_5=2131099668;
        public static final int keyboard_pad_6=2131099669;
        public static final int keyboard_pad_7=2131099670;
        public static final int keyboard_pad_8=2131099671;
        public static final int keyboard_pad_9=2131099672;
        public static final int keyboard_plus=2131099679;
        public static final int minus=2131099659;
        public static final int online_help=2131099655;
        public static final int silverwiz_com=2131099652;
        public static final int twitter=2131099653;
        public static final int usd=2131099663;
    }



    public static final class styleable {
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 0x00000001;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0x00000000;

        public static final int[] ButtonBarContainerTheme =
            new int[] {
                0x7f010008, 0x7f010009
            };

        public static final int ButtonWithPressedStateShadow_defaultShadowColor = 0x00000000;
        public static final int ButtonWithPressedStateShadow_focusedShadowColor = 0x00000002;
        public static final int ButtonWithPressedStateShadow_hasShadowColor = 0x00000003;
        public static final int ButtonWithPressedStateShadow_maxTextSize = 0x00000006;
        public static final int ButtonWithPressedStateShadow_minAutoshrinkSize = 0x00000005;
        public static final int ButtonWithPressedStateShadow_pressedShadowColor = 0x00000001;
        public static final int ButtonWithPressedStateShadow_textAutoshrinkEnabled = 0x00000004;

        public static final int[] ButtonWithPressedStateShadow =
            new int[] {
                0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
                0x7f01000e, 0x7f01000f, 0x7f010010
            };

        public static final int CategoriesFlatTableView_collapsible = 0x00000000;
        public static final int CategoriesFlatTableView_handle_trackball_press = 0x00000004;
        public static final int CategoriesFlatTableView_indent_width = 0x00000003;
        public static final int CategoriesFlatTableView_indicator_background = 0x00000006;
        public static final int CategoriesFlatTableView_indicator_gravity = 0x00000005;
        public static final int CategoriesFlatTableView_row_background = 0x00000007;
        public static final int CategoriesFlatTableView_src_collapsed = 0x00000002;
        public static final int CategoriesFlatTableView_src_expanded = 0x00000001;

        public static final int[] CategoriesFlatTableView =
            new int[] {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
            };

        public static final int DragSortListView_click_remove_id = 0x00000010;
        public static final int DragSortListView_collapsed_height = 0x00000000;
        public static final int DragSortListView_drag_enabled = 0x0000000a;
        public static final int DragSortListView_drag_handle_id = 0x0000000e;
        public static final int DragSortListView_drag_scroll_start = 0x00000001;
        public static final int DragSortListView_drag_start_mode = 0x0000000d;
        public static final int DragSortListView_drop_animation_duration = 0x00000009;
        public static final int DragSortListView_fling_handle_id = 0x0000000f;
        public static final int DragSortListView_float_alpha = 0x00000006;
        public static final int DragSortListView_float_background_color = 0x00000003;
        public static final int DragSortListView_max_drag_scroll_speed = 0x00000002;
        public static final int DragSortListView_remove_animation_duration = 0x00000008;
        public static final int DragSortListView_remove_enabled = 0x0000000c;
        public static final int DragSortListView_remove_mode = 0x00000004;
        public static final int DragSortListView_slide_shuffle_speed = 0x00000007;
        public static final int DragSortListView_sort_enabled = 0x0000000b;
        public static final int DragSortListView_track_drag_sort = 0x00000005;
        public static final int DragSortListView_use_default_controller = 0x00000011;

        public static final int[] DragSortListView =
            new int[] {
                0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
                0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034,
                0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038,
                0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c,
                0x7f01003d, 0x7f01003e
            };

        public static final int MySwitch_backgroundMask = 0x00000012;
        public static final int MySwitch_drawableOff = 0x00000005;
        public static final int MySwitch_drawableOn = 0x00000004;
        public static final int MySwitch_leftBackground = 0x00000010;
        public static final int MySwitch_orientation = 0x0000000f;
        public static final int MySwitch_pushStyle = 0x00000006;
        public static final int MySwitch_rightBackground = 0x00000011;
        public static final int MySwitch_switchMinHeight = 0x0000000d;
        public static final int MySwitch_switchMinWidth = 0x0000000c;
        public static final int MySwitch_switchPadding = 0x0000000e;
        public static final int MySwitch_switchTextAppearanceAttrib = 0x0000000b;
        public static final int MySwitch_textOff = 0x00000003;
        public static final int MySwitch_textOn = 0x00000002;
        public static final int MySwitch_textOnThumb = 0x00000007;
        public static final int MySwitch_thumb = 0x00000000;
        public static final int MySwitch_thumbExtraMovement = 0x00000008;
        public static final int MySwitch_thumbTextPadding = 0x00000009;
        public static final int MySwitch_track = 0x00000001;
        public static final int MySwitch_trackTextPadding = 0x0000000a;

        public static final int[] MySwitch =
            new int[] {
                0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023
            };

        public static final int mySwitchTextAppearanceAttrib_textAllCaps = 0x00000007;
        public static final int mySwitchTextAppearanceAttrib_textColor = 0x00000000;
        public static final int mySwitchTextAppearanceAttrib_textColorHighlight = 0x00000004;
        public static final int mySwitchTextAppearanceAttrib_textColorHint = 0x00000005;
        public static final int mySwitchTextAppearanceAttrib_textColorLink = 0x00000006;
        public static final int mySwitchTextAppearanceAttrib_textSize = 0x00000001;
        public static final int mySwitchTextAppearanceAttrib_textStyle = 0x00000002;
        public static final int mySwitchTextAppearanceAttrib_typeface = 0x00000003;

        public static final int[] mySwitchTextAppearanceAttrib =
            new int[] {
                0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027,
                0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b
            };
    }
    public static final class style {
        public static final int navbarSmallButton=2131492883;
        public static final int navbarTitle=2131492875;
        public static final int navbarTitleAlignedToNavbarButtons=2131492876;
        public static final int navbarShadow=2131492877;
        public static final int navbarButton=2131492878;
        public static final int navbarLeftButton=2131492879;
        public static final int navbarBackButton=2131492880;
        public static final int navbarCloseButton=2131492881;
        public static final int navbarRightButton=2131492882;
        public static final int navbarEditButton=2131492884;
        public static final int navbarHelpButton=2131492885;
        public static final int navbarActionButton=2131492886;
        public static final int navbarNextStepButton=2131492887;
        public static final int bottomBarOptionsButton= 2131492893;




        public static final int ButtonBar=2131492869;
        public static final int navbarContainer=2131492874;
        public static final int SwitchText=2131492871;
        public static final int AppTheme=2131492865;
        public static final int formInputContainer = 2131492894;
        public static final int formInputRightButtonWithQuestionMark=2131492903;


        public static final int bigActionButton=2131492889;
        public static final int FullscreenTheme = 0x7f0c0006;

        public static final int bottomBar = 2131492892;
        public static final int statisticsText=2131492914;
        public static final int statisticsLine = 2131492913;

        public static final int statisticsTextHeader = 2131492915;
        public static final int statisticsTextValueRightSegmentedValue2 = 2131492920;
        public static final int statisticsTextValueRightSegmentedValue1 = 2131492919;
        public static final int statisticsTextValueRight = 2131492918;
        public static final int statisticsTextValueLeft = 2131492917;
        public static final int statisticsTextValue = 2131492916;
        public static final int formInputEditTextMultipleLine = 2131492909;


        public static final int formInputRightButtonWithPlusSign = 2131492902;
        public static final int navbarButtonRight = 2131492910;
        public static final int formInputRightContainerLeftBackgroundImage = 2131492898;
        public static final int formInputMainLabelToped = 2131492897;
        public static final int actionButtonWithShadow = 2131492888;
        public static final int formInputEditTextSingleLine = 2131492908;
        public static final int formInputRightContainerCenterBackgroundImage = 2131492899;

        public static final int formInputRightContainerRightBackgroundImage = 2131492900;

        public static final int formInputTypeButtonWithRefreshSign = 2131492905;
        public static final int formInputRightButton = 2131492901;
        public static final int formInputRightContainerRightArrow = 2131492906;
        public static final int formInputBackgroundImage = 2131492895;
        public static final int formInputMainLabel = 2131492896;
        public static final int mySwitchTextAppearance = 0x7f0c0009;

        public static final int CustomDialogTheme = 2131492866;
        public static final int mySwitchStyle = 2131492872;
        public static final int formInputMainButton = 2131492907;
        public static final int formInputTypeRightButtonWithCurrency = 2131492904;
        public static final int smallActionButton = 2131492890;
        public static final int bigActionButtonDelete = 2131492891;
        public static final int  kbrd_button = 2131492911;
        public static final int kbrd_backspace = 2131492912;
        public static final int  ButtonBarButton = 2131492868;
        public static final int AppBaseTheme = 2131492864;
        public static final int MwCustomDialog = 2131492867;
    }
    public static final class xml {
        public static final int authenticator = 0x7f050000;
        public static final int prefs = 0x7f050005;
        public static final int syncadapter = 0x7f050006;
        public static final int meta_widget_accounts = 0x7f050001;
        public static final int meta_widget_budgets = 0x7f050002;
        public static final int meta_widget_networth = 0x7f050003;
        public static final int meta_widget_scheduled = 0x7f050004;
    }
}
