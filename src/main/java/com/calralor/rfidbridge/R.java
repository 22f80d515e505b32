package com.calralor.rfidbridge;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_default = 2131034145;

    public static int error = 2131034202;

    public static int grey100 = 2131034207;

    public static int grey200 = 2131034208;

    public static int grey300 = 2131034209;

    public static int grey400 = 2131034210;

    public static int grey500 = 2131034211;

    public static int grey600 = 2131034212;

    public static int grey700 = 2131034213;

    public static int grey800 = 2131034214;

    public static int grey900 = 2131034215;

    public static int ic_launcher_background = 2131034218;

    public static int info = 2131034219;

    public static int nav_item_color = 2131034874;

    public static int primary = 2131034877;

    public static int primary_dark = 2131034878;

    public static int primary_darker = 2131034881;

    public static int primary_light = 2131034882;

    public static int primary_lighter = 2131034883;

    public static int success = 2131034896;

    public static int text_primary = 2131034903;

    public static int text_secondary = 2131034904;

    public static int warning = 2131034907;

    public static int white = 2131034908;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_capture_panel = 2131165305;

    public static int bg_chip_soft = 2131165306;

    public static int bg_header = 2131165307;

    public static int bg_icon_chip = 2131165308;

    public static int bg_input_dark = 2131165309;

    public static int bg_login_gradient = 2131165310;

    public static int bg_pill = 2131165311;

    public static int bg_rounded_20 = 2131165312;

    public static int bg_scan_active = 2131165313;

    public static int bg_scan_idle = 2131165314;

    public static int ic_bolt = 2131165329;

    public static int ic_dot = 2131165338;

    public static int ic_launcher = 2131165340;

    public static int ic_nav_box = 2131165348;

    public static int ic_nav_check = 2131165349;

    public static int ic_nav_home = 2131165350;

    public static int ic_nav_scan = 2131165351;

    public static int ic_nav_search = 2131165352;

    public static int ic_print = 2131165353;

    public static int ic_user = 2131165355;

    public static int logo_srfid = 2131165357;
  }

  public static final class id {
    private id() {}

    public static int bottomNav = 2131230814;

    public static int btnAdd = 2131230819;

    public static int btnAddReceiveLine = 2131230820;

    public static int btnAssociate = 2131230821;

    public static int btnAvatar = 2131230822;

    public static int btnBridgeMode = 2131230823;

    public static int btnCloseReceipt = 2131230824;

    public static int btnConnect = 2131230825;

    public static int btnLogin = 2131230826;

    public static int btnPrint = 2131230827;

    public static int btnRecoverKey = 2131230828;

    public static int btnRefreshReceipts = 2131230829;

    public static int btnRefreshVerifyDocs = 2131230830;

    public static int btnRetryReads = 2131230831;

    public static int btnSave = 2131230832;

    public static int btnScan = 2131230833;

    public static int btnSearch = 2131230834;

    public static int btnSearchGo = 2131230835;

    public static int btnSend = 2131230836;

    public static int btnTest = 2131230837;

    public static int btnValidatePo = 2131230838;

    public static int btnVerifyConfirm = 2131230839;

    public static int btnVerifyScan = 2131230840;

    public static int cardCapture = 2131230845;

    public static int cardGs1 = 2131230846;

    public static int cardPrint = 2131230847;

    public static int cardReceive = 2131230848;

    public static int cardSelected = 2131230849;

    public static int cardVerifyCounter = 2131230850;

    public static int containerAlerts = 2131230874;

    public static int imgHardwareDot = 2131230971;

    public static int inApiKey = 2131230973;

    public static int inDevice = 2131230974;

    public static int inLocation = 2131230975;

    public static int inReader = 2131230976;

    public static int inUrl = 2131230977;

    public static int inputEpc = 2131230981;

    public static int inputPassword = 2131230982;

    public static int inputReceiveEpc = 2131230983;

    public static int inputSearch = 2131230984;

    public static int inputUser = 2131230985;

    public static int inputVerifyEpc = 2131230986;

    public static int listReceiveLog = 2131231002;

    public static int listSearchResults = 2131231003;

    public static int nav_capture = 2131231065;

    public static int nav_home = 2131231066;

    public static int nav_receive = 2131231067;

    public static int nav_search = 2131231068;

    public static int nav_verify = 2131231069;

    public static int progress = 2131231123;

    public static int progressReceive = 2131231124;

    public static int progressVerify = 2131231125;

    public static int recyclerItems = 2131231131;

    public static int sectionCapture = 2131231160;

    public static int sectionHome = 2131231161;

    public static int sectionReceive = 2131231162;

    public static int sectionSearch = 2131231163;

    public static int sectionVerify = 2131231164;

    public static int spinnerReceipts = 2131231185;

    public static int spinnerTemplate = 2131231186;

    public static int spinnerVerifyDocs = 2131231187;

    public static int statusDot = 2131231204;

    public static int txtAlertsEmpty = 2131231259;

    public static int txtAreaChip = 2131231260;

    public static int txtBattery = 2131231261;

    public static int txtError = 2131231262;

    public static int txtFooter = 2131231263;

    public static int txtGreeting = 2131231264;

    public static int txtGreetingSub = 2131231265;

    public static int txtHardwareSub = 2131231266;

    public static int txtHardwareTitle = 2131231267;

    public static int txtLog = 2131231268;

    public static int txtPrinterStatus = 2131231269;

    public static int txtReceiveCounter = 2131231270;

    public static int txtResult = 2131231271;

    public static int txtScanLabel = 2131231272;

    public static int txtSearchEmpty = 2131231273;

    public static int txtSelectedName = 2131231274;

    public static int txtSelectedSku = 2131231275;

    public static int txtServer = 2131231276;

    public static int txtSessionName = 2131231277;

    public static int txtSyncCounters = 2131231278;

    public static int txtSyncState = 2131231279;

    public static int txtTagCount = 2131231280;

    public static int txtVerifyCounter = 2131231281;

    public static int txtVerifyDetail = 2131231282;

    public static int txtVerifyStatus = 2131231283;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_print = 2131427358;

    public static int activity_settings = 2131427359;

    public static int section_capture = 2131427435;

    public static int section_home = 2131427436;

    public static int section_receive = 2131427437;

    public static int section_search = 2131427438;

    public static int section_verify = 2131427439;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int isrgrootx1 = 2131755008;

    public static int isrgrootx2 = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int add_manual = 2131820571;

    public static int api_key = 2131820573;

    public static int app_name = 2131820574;

    public static int clear = 2131820592;

    public static int device_id = 2131820594;

    public static int location = 2131820603;

    public static int open_settings = 2131820704;

    public static int reader_id = 2131820710;

    public static int save = 2131820711;

    public static int send_now = 2131820716;

    public static int server_url = 2131820717;

    public static int settings_locked_hint = 2131820718;

    public static int settings_title = 2131820719;

    public static int start = 2131820722;

    public static int stop = 2131820724;

    public static int test_connection = 2131820725;

    public static int uhf_demo_a11y_description = 2131820726;

    public static int uhf_demo_a11y_label = 2131820727;
  }

  public static final class style {
    private style() {}

    public static int CardElevated = 2131886367;

    public static int LabelCaps = 2131886371;

    public static int Theme_RFIDBridge = 2131886710;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2132017153;

    public static int uhf_demo_a11y_service = 2132017154;
  }
}
