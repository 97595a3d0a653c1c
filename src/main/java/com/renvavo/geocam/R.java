package com.renvavo.geocam;

public final class R {
  private R() {
  }

  public static final class color {
    public static int brand = 2131034145;

    public static int brand_dark = 2131034146;

    public static int map_placeholder = 2131034655;

    public static int overlay_bg = 2131034882;

    public static int record_red = 2131034891;

    public static int status_error = 2131034898;

    public static int status_ok = 2131034899;

    public static int status_wait = 2131034900;

    public static int surface = 2131034901;

    public static int surface_card = 2131034902;

    public static int text_primary = 2131034909;

    public static int text_secondary = 2131034910;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_badge = 2131165305;

    public static int bg_chip = 2131165306;

    public static int bg_focus_ring = 2131165307;

    public static int bg_mode_selected = 2131165308;

    public static int bg_overlay_card = 2131165309;

    public static int bg_round_button = 2131165310;

    public static int bg_shutter_photo = 2131165311;

    public static int bg_shutter_recording = 2131165312;

    public static int bg_shutter_video = 2131165313;

    public static int bg_status_pill = 2131165314;

    public static int bg_zoom_chip_active = 2131165315;

    public static int dot = 2131165348;

    public static int ic_arrow_back = 2131165351;

    public static int ic_launcher_background = 2131165362;

    public static int ic_launcher_foreground = 2131165363;

    public static int ic_map = 2131165367;

    public static int ic_photo_library = 2131165372;

    public static int ic_place = 2131165373;

    public static int ic_play = 2131165374;

    public static int ic_schedule = 2131165375;

    public static int ic_switch_camera = 2131165377;

    public static int ic_w_cloud = 2131165378;

    public static int ic_w_compass = 2131165379;

    public static int ic_w_drop = 2131165380;

    public static int ic_w_sunny = 2131165381;

    public static int ic_w_wind = 2131165382;

    private drawable() {
    }
  }

  public static final class id {
    public static int address = 2131230788;

    public static int bottomArea = 2131230810;

    public static int coords = 2131230839;

    public static int empty = 2131230880;

    public static int flash = 2131230903;

    public static int flipButton = 2131230905;

    public static int focusRing = 2131230907;

    public static int galleryButton = 2131230911;

    public static int geoOverlay = 2131230912;

    public static int geoStatus = 2131230913;

    public static int list = 2131230954;

    public static int mapPlaceholder = 2131230958;

    public static int mapSnapshot = 2131230959;

    public static int modePhoto = 2131230987;

    public static int modeVideo = 2131230988;

    public static int pendingBadge = 2131231062;

    public static int permissionButton = 2131231065;

    public static int permissionPanel = 2131231066;

    public static int previewView = 2131231072;

    public static int recordingTimer = 2131231077;

    public static int root = 2131231085;

    public static int shutterButton = 2131231115;

    public static int statusChip = 2131231140;

    public static int statusDot = 2131231141;

    public static int statusText = 2131231142;

    public static int thumb = 2131231179;

    public static int timestamp = 2131231181;

    public static int toolbar = 2131231186;

    public static int topBar = 2131231188;

    public static int videoBadge = 2131231207;

    public static int zoomBar = 2131231222;

    public static int zoomReadout = 2131231223;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_camera = 2131427356;

    public static int activity_gallery = 2131427357;

    public static int item_media = 2131427376;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int about = 2131689499;

    public static int about_body = 2131689500;

    public static int about_title = 2131689501;

    public static int app_name = 2131689503;

    public static int camera_permission_body = 2131689518;

    public static int camera_permission_title = 2131689519;

    public static int cancel = 2131689520;

    public static int capture_failed = 2131689521;

    public static int delete = 2131689544;

    public static int delete_body = 2131689545;

    public static int delete_title = 2131689546;

    public static int flip_camera = 2131689552;

    public static int gallery = 2131689553;

    public static int gallery_empty = 2131689554;

    public static int geo_deferred = 2131689555;

    public static int geo_none = 2131689556;

    public static int geo_pending = 2131689557;

    public static int geo_tagged = 2131689558;

    public static int geo_tagged_no_acc = 2131689559;

    public static int grant_access = 2131689560;

    public static int map_loading = 2131689580;

    public static int map_snapshot = 2131689581;

    public static int mini_map = 2131689611;

    public static int mode_photo = 2131689612;

    public static int mode_video = 2131689613;

    public static int no_viewer = 2131689676;

    public static int ok = 2131689677;

    public static int open_gallery = 2131689678;

    public static int open_settings = 2131689679;

    public static int overlay_lost_hint = 2131689680;

    public static int overlay_no_location = 2131689681;

    public static int overlay_resolving = 2131689682;

    public static int overlay_searching = 2131689683;

    public static int pending_badge = 2131689689;

    public static int photo = 2131689690;

    public static int saved_pending = 2131689691;

    public static int saved_tagged = 2131689692;

    public static int shutter = 2131689697;

    public static int status_fix = 2131689701;

    public static int status_fix_approx = 2131689702;

    public static int status_lost = 2131689703;

    public static int status_no_permission = 2131689704;

    public static int status_searching = 2131689705;

    public static int status_services_off = 2131689706;

    public static int thumbnail = 2131689707;

    public static int video = 2131689708;

    private string() {
    }
  }

  public static final class style {
    public static int OverlayText = 2131755318;

    public static int Theme_GeoCam = 2131755560;

    public static int Theme_GeoCam_Camera = 2131755561;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {
    }
  }
}
