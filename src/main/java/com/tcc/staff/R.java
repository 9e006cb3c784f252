package com.tcc.staff;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * It should not be modified by hand.
 */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int bottom_nav_color = 0x7f050022;

    public static int colorBorder = 0x7f050031;

    public static int colorDanger = 0x7f050032;

    public static int colorPrimary = 0x7f050033;

    public static int colorPrimaryDark = 0x7f050034;

    public static int colorSurface = 0x7f050035;

    public static int colorTextDark = 0x7f050036;

    public static int tcc_accent = 0x7f0503c5;

    public static int tcc_bg = 0x7f0503c6;

    public static int tcc_danger = 0x7f0503c7;

    public static int tcc_ink = 0x7f0503c8;

    public static int tcc_line = 0x7f0503c9;

    public static int tcc_muted = 0x7f0503ca;

    public static int tcc_primary = 0x7f0503cb;

    public static int tcc_primary_dark = 0x7f0503cc;

    public static int tcc_success = 0x7f0503cd;

    public static int tcc_surface = 0x7f0503ce;

    public static int tcc_warning = 0x7f0503cf;

    public static int white = 0x7f0503d2;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge_blue = 0x7f07007a;

    public static int bg_badge_green = 0x7f07007b;

    public static int bg_badge_light = 0x7f07007c;

    public static int bg_badge_red = 0x7f07007d;

    public static int bg_button_filled = 0x7f07007e;

    public static int bg_button_login = 0x7f07007f;

    public static int bg_button_outline = 0x7f070080;

    public static int bg_circle_light = 0x7f070081;

    public static int bg_dashboard_header = 0x7f070082;

    public static int bg_dashed_border = 0x7f070083;

    public static int bg_date_box = 0x7f070084;

    public static int bg_header_icon = 0x7f070085;

    public static int bg_icon_circle_light = 0x7f070086;

    public static int bg_icon_circle_white = 0x7f070087;

    public static int bg_input_box = 0x7f070088;

    public static int bg_input_light = 0x7f070089;

    public static int bg_line_active = 0x7f07008a;

    public static int bg_line_inactive = 0x7f07008b;

    public static int bg_login_top = 0x7f07008c;

    public static int bg_new_report_card = 0x7f07008d;

    public static int bg_project_card = 0x7f07008e;

    public static int bg_project_icon = 0x7f07008f;

    public static int bg_project_image = 0x7f070090;

    public static int bg_report_item = 0x7f070091;

    public static int bg_sheet_handle = 0x7f070092;

    public static int bg_stat_card = 0x7f070093;

    public static int bg_status_approved = 0x7f070094;

    public static int bg_status_pending = 0x7f070095;

    public static int bg_step_active = 0x7f070096;

    public static int bg_step_inactive = 0x7f070097;

    public static int ic_add = 0x7f0700a5;

    public static int ic_arrow_back = 0x7f0700a6;

    public static int ic_avatar_placeholder = 0x7f0700a8;

    public static int ic_badge = 0x7f0700a9;

    public static int ic_calendar = 0x7f0700aa;

    public static int ic_camera = 0x7f0700b1;

    public static int ic_chevron_right = 0x7f0700b2;

    public static int ic_close = 0x7f0700b5;

    public static int ic_document = 0x7f0700b6;

    public static int ic_email = 0x7f0700b7;

    public static int ic_empty_report = 0x7f0700b8;

    public static int ic_experience = 0x7f0700bb;

    public static int ic_eye_off = 0x7f0700bc;

    public static int ic_history = 0x7f0700bd;

    public static int ic_home = 0x7f0700be;

    public static int ic_launcher_background = 0x7f0700c0;

    public static int ic_launcher_foreground = 0x7f0700c1;

    public static int ic_lock_outline = 0x7f0700c2;

    public static int ic_notification = 0x7f0700cb;

    public static int ic_person_outline = 0x7f0700cc;

    public static int ic_phone = 0x7f0700cd;

    public static int ic_project = 0x7f0700ce;

    public static int ic_report = 0x7f0700cf;

    public static int ic_settings = 0x7f0700d1;

    public static int logo_nobg = 0x7f0700d2;

    public static int progress_blue = 0x7f070157;

    public static int progress_green = 0x7f070158;

    public static int progress_red = 0x7f070159;

    public static int project_1 = 0x7f07015a;

    public static int project_2 = 0x7f07015b;

    public static int project_3 = 0x7f07015c;

    public static int project_4 = 0x7f07015d;

    public static int thr_curve_logo = 0x7f07015f;
  }

  public static final class id {
    private id() {}

    public static int bottomNavigation = 0x7f080065;

    public static int btnAddContractor = 0x7f08006a;

    public static int btnBack = 0x7f08006b;

    public static int btnChangePassword = 0x7f08006c;

    public static int btnClose = 0x7f08006d;

    public static int btnClosePassword = 0x7f08006e;

    public static int btnCloseProjectSheet = 0x7f08006f;

    public static int btnLoadMore = 0x7f080070;

    public static int btnLogin = 0x7f080071;

    public static int btnLogout = 0x7f080072;

    public static int btnNewReport = 0x7f080073;

    public static int btnNext = 0x7f080074;

    public static int btnRemoveContractor = 0x7f080075;

    public static int btnReportBack = 0x7f080076;

    public static int btnSaveReportDraft = 0x7f080077;

    public static int btnSubmit = 0x7f080078;

    public static int btnUpdatePassword = 0x7f080079;

    public static int confirmPasswordLayout = 0x7f080092;

    public static int contractorFields = 0x7f08009a;

    public static int contractorHeader = 0x7f08009b;

    public static int contractorWorkEntries = 0x7f08009c;

    public static int dashboardReports = 0x7f0800a5;

    public static int dashboardRoot = 0x7f0800a6;

    public static int detailContent = 0x7f0800b3;

    public static int emptyState = 0x7f0800cf;

    public static int etCompletedWorkUnits = 0x7f0800d6;

    public static int etConfirmPassword = 0x7f0800d7;

    public static int etContractorName = 0x7f0800d8;

    public static int etContractorWorkCompleted = 0x7f0800d9;

    public static int etEmail = 0x7f0800da;

    public static int etMaterialRequired = 0x7f0800db;

    public static int etMaterialUsed = 0x7f0800dc;

    public static int etNewPassword = 0x7f0800dd;

    public static int etPassword = 0x7f0800de;

    public static int etPasswordPhone = 0x7f0800df;

    public static int etQualityDescription = 0x7f0800e0;

    public static int etRemarks = 0x7f0800e1;

    public static int etRowSkilled = 0x7f0800e2;

    public static int etRowTotal = 0x7f0800e3;

    public static int etRowUnskilled = 0x7f0800e4;

    public static int etWorkDescription = 0x7f0800e5;

    public static int etWorkPercentage = 0x7f0800e6;

    public static int fragmentContainer = 0x7f0800f8;

    public static int headerBrandLogo = 0x7f080105;

    public static int historyFilter = 0x7f08010a;

    public static int historyState = 0x7f08010b;

    public static int imagesContainer = 0x7f080117;

    public static int ivContractorExpand = 0x7f080121;

    public static int ivRemove = 0x7f080122;

    public static int ivThumbnail = 0x7f080123;

    public static int labourScroll = 0x7f080127;

    public static int lineFill1 = 0x7f08012e;

    public static int lineFill2 = 0x7f08012f;

    public static int lineFill3 = 0x7f080130;

    public static int main = 0x7f080135;

    public static int nav_dashboard = 0x7f080175;

    public static int nav_history = 0x7f080176;

    public static int nav_report = 0x7f080177;

    public static int nav_settings = 0x7f080178;

    public static int newPasswordLayout = 0x7f080186;

    public static int passwordError = 0x7f0801ae;

    public static int passwordPhoneLayout = 0x7f0801af;

    public static int profileStatus = 0x7f0801b9;

    public static int projectSheetRows = 0x7f0801bc;

    public static int projectSheetScroll = 0x7f0801bd;

    public static int projectsContainer = 0x7f0801be;

    public static int qualityDescriptionLayout = 0x7f0801c0;

    public static int radioAvailability = 0x7f0801c2;

    public static int radioPriority = 0x7f0801c3;

    public static int rbAvail3 = 0x7f0801c5;

    public static int rbAvail5 = 0x7f0801c6;

    public static int rbAvail7 = 0x7f0801c7;

    public static int rbAvailLess3 = 0x7f0801c8;

    public static int rbAverage = 0x7f0801c9;

    public static int rbGood = 0x7f0801ca;

    public static int rbNormal = 0x7f0801cb;

    public static int rbNotAvailable = 0x7f0801cc;

    public static int rbNotChecked = 0x7f0801cd;

    public static int rbPoor = 0x7f0801ce;

    public static int rbUrgent = 0x7f0801cf;

    public static int reportState = 0x7f0801d1;

    public static int reportsContainer = 0x7f0801d3;

    public static int rgQualityCheck = 0x7f0801d6;

    public static int rvContractors = 0x7f0801dd;

    public static int rvHistory = 0x7f0801de;

    public static int scrollView = 0x7f0801e7;

    public static int seekWorkPercentage = 0x7f0801f3;

    public static int step1 = 0x7f080219;

    public static int step2 = 0x7f08021a;

    public static int step3 = 0x7f08021b;

    public static int step4 = 0x7f08021c;

    public static int stepContainer = 0x7f08021d;

    public static int stepTitle = 0x7f08021e;

    public static int topHeader = 0x7f08024a;

    public static int tvContractorIndex = 0x7f080259;

    public static int tvContractorNumber = 0x7f08025a;

    public static int tvContractorPreview = 0x7f08025b;

    public static int tvDay = 0x7f08025c;

    public static int tvEmail = 0x7f08025d;

    public static int tvEmployeeId = 0x7f08025e;

    public static int tvForgotPassword = 0x7f08025f;

    public static int tvImageCount = 0x7f080260;

    public static int tvInitials = 0x7f080261;

    public static int tvMobile = 0x7f080262;

    public static int tvMonth = 0x7f080263;

    public static int tvMonthCount = 0x7f080264;

    public static int tvName = 0x7f080265;

    public static int tvPriorityLockedNote = 0x7f080266;

    public static int tvProjectName = 0x7f080267;

    public static int tvProjectStatus = 0x7f080268;

    public static int tvProjectTitle = 0x7f080269;

    public static int tvReportDate = 0x7f08026a;

    public static int tvReportSummary = 0x7f08026b;

    public static int tvRole = 0x7f08026c;

    public static int tvStatus = 0x7f08026d;

    public static int tvSubmittedOn = 0x7f08026e;

    public static int tvSubtitle = 0x7f08026f;

    public static int tvTerms = 0x7f080270;

    public static int tvTitle = 0x7f080271;

    public static int tvTotalCount = 0x7f080272;

    public static int tvUserName = 0x7f080273;

    public static int tvWelcome = 0x7f080274;

    public static int tvWorkIndex = 0x7f080275;
  }

  public static final class layout {
    private layout() {}

    public static int activity_dashboard = 0x7f0b001c;

    public static int activity_login = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;

    public static int fragment_daily_report = 0x7f0b002f;

    public static int fragment_dashboard = 0x7f0b0030;

    public static int fragment_history = 0x7f0b0031;

    public static int fragment_report = 0x7f0b0032;

    public static int fragment_report_detail = 0x7f0b0033;

    public static int fragment_settings = 0x7f0b0034;

    public static int fragment_step1_labour = 0x7f0b0035;

    public static int fragment_step2_work_progress = 0x7f0b0036;

    public static int fragment_step3_material = 0x7f0b0037;

    public static int fragment_step4_images = 0x7f0b0038;

    public static int item_add_more = 0x7f0b003b;

    public static int item_assigned_project = 0x7f0b003c;

    public static int item_contractor_row = 0x7f0b003d;

    public static int item_history = 0x7f0b003e;

    public static int item_image_thumbnail = 0x7f0b003f;

    public static int item_reports_empty = 0x7f0b0040;

    public static int item_step_circle = 0x7f0b0041;

    public static int item_submitted_report = 0x7f0b0042;

    public static int item_work_done = 0x7f0b0043;

    public static int sheet_change_password = 0x7f0b0086;

    public static int sheet_select_project = 0x7f0b0087;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Staff = 0x7f11007f;

    public static int Staff_NavigationIndicator = 0x7f1101fc;

    public static int Staff_PasswordSheet = 0x7f1101fd;

    public static int Staff_ProjectSheet = 0x7f1101fe;

    public static int Staff_ProjectSheet_Shape = 0x7f1101ff;

    public static int Staff_ProjectSheet_Surface = 0x7f110200;

    public static int Theme_Staff = 0x7f110356;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int file_paths = 0x7f130002;

    public static int network_security_config = 0x7f130008;
  }
}
