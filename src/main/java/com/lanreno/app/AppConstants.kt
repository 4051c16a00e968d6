/*
 * Declares the program's shared names as top-level properties: statistics event names (STAT_),
 * signal names (SIGNAL_), keys (KEY_), braced text tokens, module names paired with class names,
 * server addresses, request codes and a few switches. Every String property holds a fixed literal
 * except SERVER_URL, whose getter computes the address again on each read. Anything that compares
 * these names compares their values, not the property names. So where two properties share one
 * value they cannot be told apart, and where a value is spelled differently from its name, the
 * value is what counts.
 */
package com.lanreno.app

/**
 * Declared val, so it is fixed for the build, unlike the var switches further down that any code
 * may reassign while the app runs.
 */
val BRAND_MODE: Boolean = true

val STAT_FIRST_OPEN: String = "FIRST_OPEN"         // Первое открытие

/**
 * The value ends in _TIME, which the property name lacks, so anything matching this event must
 * look for the longer string.
 */
val STAT_DOWNLOAD_SO_FILE: String = "DOWNLOAD_SO_FILE_TIME"         // Скачивание SO файла
val STAT_QR_LOAD: String = "QR_LOAD"         // Загрузка QR кода
val STAT_QR_DELETE: String = "QR_DELETE"
val STAT_UNZIP_DOWNLOADED_SO_FILE: String = "SO_UNZIP_DOWNLOADED_ZIP_FILE"         // Разархивирование скачанного SO файла
val STAT_DELETE_DOWNLOADED_ZIP_FILE: String = "SO_DELETE_DOWNLOADED_ZIP_FILE"         // Удаление архива с SO файлом
val STAT_CREATE_META_FILE: String = "SO_CREATE_META_FILE"         // Создание META файла
val STAT_CATALOG_TAP: String = "CATALOG_TAP"         // Нажатие на попап с Каталогом
val STAT_CAMERA_TAP: String = "CAMERA_TAP"         // Нажатие на попап с Камерами
val STAT_GALLERY_TAP: String = "GALLERY_TAP"         // Нажатие на попап с Галереей
val STAT_ONBOARDING_BUTTON_TAP: String = "ONBOARDING_BUTTON_TAP"         // Нажатие на промежуточный попап
val STAT_TRIAL_EXPIRED_WINDOW_MODAL_SHOW: String = "TRIAL_EXPIRED_WINDOW_MODAL_SHOW" //             Просмотр кнопки на промежуточном окне попапа об окончании ознакомительного периода
val STAT_ON_INSTALL_FULL_VERSION_TAP: String = "ON_INSTALL_FULL_VERSION_TAP"         //             Просмотр кнопки установки иди обновления до полной версии продукта
val STAT_ONBOARDING_START_PAGE: String = "ONBOARDING_START_PAGE"       //             Начальная стриница окна обучения
val STAT_ONBOARDING_NEXT_PAGE: String = "ONBOARDING_NEXT_PAGE"              //             Страница окна обучения
val STAT_ONBOARDING_SKIP: String = "ONBOARDING_SKIP"             //             Кнопка пропуска окна обучения
val STAT_EVENT_CATALOG_LEARN_MORE: String = "CATALOG_LEARN_MORE_BUTTON"
val STAT_TRIAL_EXPIRED_WINDOW_SHOW: String = "TRIAL_EXPIRED_WINDOW_SHOW"             //             Просмотр попапа об окончании ознакомительного периода
val STAT_TRIAL_EXPIRED_WINDOW_HIDE: String = "TRIAL_EXPIRED_WINDOW_HIDE"
val STAT_EVENT_OPEN_APPLICATION: String = "OPEN_APPLICATION"             //             запуск приложения (каждый раз)

val STAT_EVENT_PHOTOGRAPHER_SCREEN_OPEN_RUBRIC: String = "PHOTOGRAPHER_SCREEN_OPEN_RUBRIC"             //             открытие окна оставления заявки в "Стать фотографом"
val STAT_EVENT_PHOTOGRAPHER_SCREEN_SEND_RUBRIC_REQUEST: String = "PHOTOGRAPHER_SCREEN_SEND_RUBRIC_REQUEST"             //             отправка заявки на в "Стать фотографом"

val STAT_EVENT_PHOTOGRAPHER_SCREEN_OPEN_RUBRIC_REQUEST: String = "PHOTOGRAPHER_SCREEN_OPEN_RUBRIC_REQUEST"             //             открытие окна оставления заявки в "Стать фотографом"
val STAT_EVENT_PHOTOGRAPHER_SCREEN_RUBRIC_REQUEST_SUCCESS_TAP: String = "PHOTOGRAPHER_SCREEN_RUBRIC_REQUEST_SUCCESS_TAP"             //             Нажатие на кнопку подтверждения окно об успешной отправке заявки
val STAT_EVENT_PHOTOGRAPHER_SCREEN_OPEN_REPORT_A_PROBLEM: String = "PHOTOGRAPHER_SCREEN_OPEN_REPORT_A_PROBLEM"             //             открытие "Отчета о неполадке"
val STAT_EVENT_PHOTOGRAPHER_SCREEN_SEND_REPORT_A_PROBLEM: String = "PHOTOGRAPHER_SCREEN_SEND_REPORT_A_PROBLEM"             //             Отправка отчета о неполадке"

val STAT_EVENT_YOUAREPHOTOGRAPHER: String = "YOUAREPHOTOGRAPHER_TAP"             //             Нажатие на кнопку "Ты фотограф"
val STAT_SEND_MATERIALS_TAP: String = "SEND_MATERIALS_TAP"             //             Кнопка отправки материалов на сервер
val STAT_SHARING_MATERIALS: String = "SHARING_MATERIALS"             //             Кнопка поделиться видеоматериалом
val STAT_SHARING_PHOTO_LINK: String = "SHARING_PHOTO_LINK"             //             Кнопка поделиться ссылкой на видеоматериал
val STAT_QR_BUTTON_TAP: String = "QR_BUTTON_TAP"

/**
 * The braces are part of each token's value, so any search or replace using these tokens has to
 * include them.
 */
val TOKEN_RAM_AVAILABLE: String = "{RAM_AVAIL}"
val TOKEN_RAM_NEED: String = "{RAM_NEED}"
val TOKEN_RAM_OVERFLOW: String = "{RAM_OVERFLOW}"

/**
 * Signal names start here. Many values are the property name without SIGNAL_, but several differ
 * from their names, so a receiver should compare against the constant rather than a retyped
 * string.
 */
val SIGNAL_SHOW_SETTINGS: String = "SHOW_SETTINGS"
/**
 * Unlike the other signals, these two values are lower camel case, and the second reads
 * rubricOrderClick although the property says SUBMIT. String equality is case-sensitive, so the
 * exact spelling matters.
 */
val SIGNAL_RUBRIC_CLICK: String = "rubricClick"
val SIGNAL_RUBRIC_SUBMIT_CLICK: String = "rubricOrderClick"

val SIGNAL_REPORT_A_PROBLEM_CLICK: String = "REPORT_A_PROBLEM_CLICK"
val SIGNAL_REPORT_A_PROBLEM_SUBMIT_CLICK: String = "REPORT_A_PROBLEM_SUBMIT_CLICK"
val SIGNAL_REPORT_A_PROBLEM_SUCCCESS: String = "REPORT_A_PROBLEM_SUCCCESS"

val SIGNAL_GET_IADDREMOVECALL: String = "GET_IADDREMOVECALL"
val SIGNAL_YANDEX_PAYLOAD_GET: String = "YANDEX_PAYLOAD_GET"
val SIGNAL_REALTIME_TRACKING_SOMEONE_GET: String = "REALTIME_TRACKING_SOMEONE_GET"
val SIGNAL_REALTIME_QR_STRING_GET: String = "REALTIME_QR_STRING_GET"
val SIGNAL_REALTIME_QR_STRING_INVALIDATE: String = "REALTIME_QR_STRING_INVALIDATE"
val SIGNAL_QR_PROCESSING_GET: String = "QR_PROCESSING_GET"
/**
 * The value carries an ON_ prefix that the property name leaves out.
 */
val SIGNAL_GET_RENDER_FRAME_NUMBER: String = "ON_GET_RENDER_FRAME_NUMBER"

val SIGNAL_ON_REQUEST_SUCCESS_OK_TAP: String = "ON_REQUEST_SUCCESS_OK_TAP"
val SIGNAL_ON_REPORT_A_PROBLEM_CLOSE_CLICK: String = "ON_REPORT_A_PROBLEM_CLOSE_CLICK"
val SIGNAL_ON_CLOSE_RUBRIC_ORDER: String = "ON_CLOSE_RUBRIC_ODER"
val SIGNAL_ON_CLOSE_RUBRIC: String = "ON_CLOSE_RUBRIC"
val SIGNAL_ON_FULLSCREEN_VIDEO_WILL_OPEN: String = "ON_FULLSCREEN_VIDEO_WILL_OPEN"
val SIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE: String = "ON_NEED_SCANNING_PANEL_FADE_CHANGE"
val SIGNAL_ON_NEED_DOT_FADE_CHANGE: String = "ON_NEED_DOT_FADE_CHANGE"
val SIGNAL_ON_FIRST_MARKER_TRACKED: String = "ON_FIRST_MARKER_TRACKED"
val SIGNAL_ON_WILL_ACTIVATE_QR: String = "ON_WILL_ACTIVATE_QR"
val SIGNAL_ON_WILL_DEACTIVATE_MARKER: String = "ON_WILL_DEACTIVATE_MARKER"
val SIGNAL_ON_SKIP_QR: String = "ON_SKIP_QR"
val SIGNAL_ON_MARKER_TRACKED: String = "ON_MARKER_TRACKED"
val SIGNAL_ON_MARKER_LOST: String = "ON_MARKER_LOST"
val SIGNAL_ON_MARKER_IN: String = "ON_MARKER_IN"
val SIGNAL_ON_ALL_MARKERS_LOST: String = "ON_ALL_MARKERS_LOST"
val SIGNAL_ON_OPEN_SETTINGS_TAP: String = "ON_OPEN_SETTINGS_TAP"
val SIGNAL_ON_NOT_DOWNLOADED_SO_ALERT: String = "ON_NOT_DOWNLOADED_SO_ALERT"
val SIGNAL_ON_NOT_AVAILABLE_OS_ALERT: String = "ON_NOT_AVAILABLE_OS_ALERT"
val SIGNAL_GARRETIX44_NOT_AVAILABLE_OS_ALERT: String = "GARRETIX44_NOT_AVAILABLE_OS_ALERT"
val SIGNAL_ALERT_MESSAGE_SHOW: String = "ALERT_MESSAGE_SHOW"
val SIGNAL_ALERT_MESSAGE_HIDE: String = "ALERT_MESSAGE_HIDE"
val SIGNAL_ALERT_WINDOW: String = "ALERT_WINDOW"

val SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED: String = "MODULE_INSTALLER_AND_LISTENER_CAPTURED"

val SIGNAL_MODULE_INSTALATION_COMPLETED: String = "MODULE_INSTALATION_COMPLETED"
val SIGNAL_MODULE_INSTALATION_STARTED: String = "MODULE_INSTALATION_STARTED"
val SIGNAL_MODULE_INSTALATION_DONLOADING: String = "MODULE_INSTALATION_DONLOADING"
val SIGNAL_ON_CAMERA_TAP: String = "ON_CAMERA_TAP"
val SIGNAL_ON_GALLERY_TAP: String = "ON_GALLERY_TAP"
val SIGNAL_ON_CATALOG_TAP: String = "ON_CATALOG_TAP"
val SIGNAL_ON_VIDEO_OPEN: String = "ON_VIDEO_OPEN"
val SIGNAL_ON_VIDEO_PAUSE: String = "ON_VIDEO_PAUSE"
val SIGNAL_ON_VIDEO_RESUME: String = "ON_VIDEO_RESUME"
val SIGNAL_ON_VIDEO_COMPLETED: String = "ON_VIDEO_COMPLETED"

/**
 * Key names start here, and every KEY_ value in this file spells its own property name exactly, so
 * a key seen as a raw string maps straight back to its property.
 */
val KEY_BYTES_TOTAL: String = "KEY_BYTES_TOTAL"
val KEY_BYTES_LOADED: String = "KEY_BYTES_LOADED"
val KEY_POSITION: String = "KEY_POSITION"         // Строка с целым числом
val KEY_SIZE: String = "KEY_SIZE"         // Строка с целым числом
val KEY_MESSAGE: String = "KEY_MESSAGE"
val KEY_PROGRESS: String = "KEY_PROGRESS"
val KEY_MODULE_INSTALLER: String = "KEY_MODULE_INSTALLER"
val KEY_MODULE_INSTALLER_LISTENER: String = "KEY_MODULE_INSTALLER_LISTENER"
val KEY_QR_SESSION: String = "KEY_QR_SESSION"
val KEY_LAST_QR: String = "KEY_LAST_QR"
val KEY_FRAME_NUMBER: String = "KEY_FRAME_NUMBER"
val KEY_COMPANY_ID: String = "KEY_COMPANY_ID"
val KEY_IADDREMOVECALL: String = "KEY_IADDREMOVECALL"
val KEY_ACTIVITY: String = "KEY_ACTIVITY"
val KEY_RENDERER: String = "KEY_RENDERER"
val KEY_PLAYER: String = "KEY_PLAYER"
val KEY_STATUS: String = "KEY_STATUS"
val KEY_POINT: String = "KEY_POINT"
val KEY_NEW_PHOTOGRAPHER: String = "KEY_NEW_PHOTOGRAPHER"
val KEY_BADGE_FIRST_TIME: String = "KEY_BADGE_FIRST_TIME"
val KEY_HAS_TERMINATE_STATUS: String = "KEY_HAS_TERMINATE_STATUS"
val KEY_OFFLINE_ACTIVATION: String = "KEY_OFFLINE_ACTIVATION"

val KEY_BADGE_CATALOG: String = "KEY_BADGE_CATALOG"
val KEY_PAGE_CATALOG: String = "KEY_PAGE_CATALOG"

val KEY_BADGE_GALLERY: String = "KEY_BADGE_GALLERY"
val KEY_PAGE_GALLERY: String = "KEY_PAGE_GALLERY"

val KEY_BADGE_CAMERA: String = "KEY_BADGE_CAMERA"

val KEY_PAGE_CAMERA: String = "KEY_PAGE_CAMERA"

val KEY_RAM_AVAILABLE: String = "KEY_RAM_AVAILABLE"         // Строка с целым числом
val KEY_RAM_NEED: String = "KEY_RAM_NEED"        // Строка с целым числом
val KEY_RAM_INFO: String = "KEY_RAM_INFO"

val KEY_NAME: String = "KEY_NAME"
val KEY_MODEL: String = "KEY_MODEL"
val KEY_ID: String = "KEY_ID"
val KEY_PATH: String = "KEY_PATH"
val KEY_KEY: String = "KEY_KEY"
val KEY_BUTTON1_LABEL: String = "KEY_BUTTON1_LABEL"
val KEY_TITLE: String = "KEY_TITLE"
val KEY_ACTION: String = "KEY_ACTION"
val KEY_PARAMS: String = "KEY_PARAMS"
val KEY_CANCELABLE: String = "KEY_CANCELABLE"

val KEY_ERROR: String = "KEY_ERROR"
val KEY_ERROR_KODE: String = "KEY_ERROR_KODE"
val KEY_OBJ_RENDERER: String = "KEY_OBJ_RENDERER"
val KEY_OBJ_FILE_NAME: String = "KEY_OBJ_FILE_NAME"

val EVENT_TOGGLE_GLARROWS: String = "EVENT_TOGGLE_GLARROWS"

/**
 * An Int rather than a Boolean, and mutable. It starts at 0, and which other values have a meaning
 * is decided only by the code that reads it.
 */
var EMULATE_INSTANT_APP: Int = 0

/**
 * A top-level var: any code may change it, and every later read anywhere sees the new value, since
 * nothing here keeps a separate copy.
 */
var USE_RECORDING_FEATUREES: Boolean = true

// Если включен данный параметр то в инсант аппе будет включен функционал записи видео
var USE_ROCORDING_IN_INSTANTAPP: Boolean = false

/**
 * A fixed literal, unlike SERVER_URL below, whose getter recomputes the address each time it is
 * read.
 */
val DOMAIN_1: String = "https://app-domain.example"

val DOMAIN_2: String = "http://studio.example/project/app/hello"

/**
 * The company server's base address: the string resource server_url, unless the preference of the
 * same name is set at run time.
 */
val SERVER_URL: String
    get() = "server_url".loadStringVar(MyApp.self?.getString(R.string.server_url) ?: "")

/**
 * Each module name is paired with a fully qualified class name kept as a plain string, so the
 * class is not referenced at compile time. Renaming or moving such a class is not caught by the
 * compiler and has to be repeated here by hand.
 */
val MODULE_GALLERY_NAME: String = "Gallery"
val MODULE_GALLERY_CLASS: String = "com.lanreno.app.gallery.GalleryActivity"

val MODULE_KATALOG_NAME: String = "Katalog"
val MODULE_KATALOG_CLASS: String = "com.lanreno.app.contacts.ContactsActivity"

val MODULE_ARCAMERA_NAME: String = "CameraEasyAR2"
val MODULE_ARCAMERA_CLASS: String = "com.lanreno.app.cameraeasyar2.CameraActivity"
/**
 * These two class names have no paired module name, unlike the gallery, catalog, camera and
 * onboarding entries around them.
 */
val MODULE_INSTANT_ARCAMERA_CLASS: String = "com.lanreno.app.instant.InstantCameraAR"
val MODULE_METRICA_CLASS: String = "com.lanreno.appmetricapush.MetricaImpl"

val MODULE_ONBOARDING_NAME: String = "Onboarding"
val MODULE_ONBOARDING_CLASS: String = "com.lanreno.app.onboarding.OnboardingActivity"

val DEMO_MESS_ID: Int = 455
var VERBOSE_INFO: Boolean = false

/**
 * The three request codes (341, 5, 25) differ from one another, so a result handler can tell which
 * request returned. A new code must avoid these values to keep that true.
 */
val REQUEST_CODE_INSTALL_FULL_APK_PROMPT: Int = 341
val REQUEST_CODE_VIDEO_CAPTURING: Int = 5
val REQUEST_CODE_VIDEO_RECORD_COMPLETE_SHARE: Int = 25

val SIGNAL_OBJ_FILE_IS_TOO_BIG: String = "SIGNAL_OBJ_FILE_IS_TOO_BIG"

/**
 * These reuse the exact values of STAT_ONBOARDING_SKIP and STAT_ONBOARDING_NEXT_PAGE, so wherever
 * strings are compared, a statistics name and its signal are interchangeable. Changing one value
 * without the other separates them.
 */
val SIGNAL_ONBOARDING_SKIP: String = "ONBOARDING_SKIP"
val SIGNAL_ONBOARDING_NEXT_PAGE: String = "ONBOARDING_NEXT_PAGE"

/**
 * SET_PAGE has no STAT_ property with the same value, unlike SKIP and NEXT_PAGE just above.
 */
val SIGNAL_ONBOARDING_SET_PAGE: String = "ONBOARDING_SET_PAGE"

val SIGNAL_ON_MODAL_WILL_APPEAR: String = "ON_MODAL_WILL_APPEAR"
val SIGNAL_ON_MODAL_WILL_DISAPPEAR: String = "ON_MODAL_WILL_DISAPPEAR"
val SIGNAL_ON_MODAL_DID_DISAPPEAR: String = "ON_MODAL_DID_DISAPPEAR"

val SIGNAL_NEED_OFFLINE_ACTIVATION: String = "NEED_OFFLINE_ACTIVATION"

/**
 * Unlike the onboarding pair, these values differ from STAT_TRIAL_EXPIRED_WINDOW_SHOW and
 * STAT_TRIAL_EXPIRED_WINDOW_HIDE, so the trial window's signals and statistics names cannot be
 * confused by value.
 */
val SIGNAL_ON_TRIAL_EXPIRED_MODAL_SHOW: String = "ON_TRIAL_EXPIRED_MODAL_SHOW"         //             Показ попапа-объявления об окончании ознакомительного периода
val SIGNAL_ON_TRIAL_EXPIRED_SHOW: String = "ON_TRIAL_EXPIRED_SHOW"         //             Показ попапа-объявления об окончании ознакомительного периода
val SIGNAL_ON_TRIAL_EXPIRED_HIDE: String = "ON_TRIAL_EXPIRED_HIDE"
/**
 * Holds the same string as STAT_ON_INSTALL_FULL_VERSION_TAP, so the tap signal and its statistics
 * name are indistinguishable wherever the value is compared.
 */
val SIGNAL_ON_INSTALL_FULL_VERSION_TAP: String = "ON_INSTALL_FULL_VERSION_TAP"         //             Нажатие кнопки установить полную версию

val SIGNAL_FULL_VERSION_PROMPT_SHOW: String = "FULL_VERSION_PROMPT_SHOW"

val SIGNAL_SYNTHETIC_RENDER: String = "ON_SYNTHETIC_RENDER"         //             отладочный но полезный сигнал

val SIGNAL_ON_TEXTURE_LOADER_COMPLETE: String = "ON_TEXTURE_LOADER_COMPLETE"         //             Текстура загружена

val SIGNAL_ON_GARRETIX_INITIALIZED: String = "ON_GARRETIX_INITIALIZED"

val SIGNAL_EXTRACTOR_3D_OUTPUT_PATH_GET: String = "EXTRACTOR_3D_OUTPUT_PATH_GET"

val SIGNAL_VIDEO_HELP_SHOW_BEGIN: String = "VIDEO_HELP_SHOW_BEGIN"
val SIGNAL_VIDEO_HELP_SHOW_COMPLETED: String = "VIDEO_HELP_SHOW_COMPLETED"

val SIGNAL_VIDEO_HELP_HIDE_BEGIN: String = "VIDEO_HELP_HIDE_BEGIN"
val SIGNAL_VIDEO_HELP_HIDE_COMPLETED: String = "VIDEO_HELP_HIDE_COMPLETED"

val SIGNAL_ON_ALERT: String = "ON_ALERT"         // когда просится окно alert

val SIGNAL_ON_ACTIVITY_PAUSED: String = "ON_ACTIVITY_PAUSED"

val KEY_SESSION_ID: String = "KEY_SESSION_ID"         // Строка

/**
 * These play signals are separate strings from ON_VIDEO_OPEN, ON_VIDEO_PAUSE, ON_VIDEO_RESUME and
 * ON_VIDEO_COMPLETED above, so a receiver matching one set by value never matches the other.
 */
val SIGNAL_ON_VIDEO_PLAY_END: String = "ON_VIDEO_PLAY_END"
val SIGNAL_ON_VIDEO_PLAY_START: String = "ON_VIDEO_PLAY_START"

val SIGNAL_ON_VIDEO_PLAY_TIME: String = "ON_VIDEO_PLAY_TIME"
val SIGNAL_ON_VIDEO_PLAY_LOOP: String = "ON_VIDEO_PLAY_LOOP"

val SIGNAL_ON_VIDEO_PLAYER_DRAG_START: String = "ON_VIDEO_PLAYER_DRAG_START"
/**
 * The value is ON_VIDEO_PLAYER_DRAGGING, not a spelling of the property name, so the DRAG_START /
 * DRAGGING / DRAG_STOP trio does not share one naming pattern.
 */
val SIGNAL_ON_VIDEO_PLAYER_DRAG_CONTINUE: String = "ON_VIDEO_PLAYER_DRAGGING"
val SIGNAL_ON_VIDEO_PLAYER_DRAG_STOP: String = "ON_VIDEO_PLAYER_DRAG_STOP"

val SIGNAL_ON_VIDEO_HELP_NEED_TO_SHOW: String =
    "ON_VIDEO_HELP_NEED_TO_SHOW" // Постучался автомат и просит разрешения показать мессим
val SIGNAL_ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY: String =
    "ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY"

val SIGNAL_ON_REPORT_EVENT: String =
    "ON_ON_REPORT_EVENT" // Событие отправки отчета
val SIGNAL_ON_RUBRIC_CLOSE_CLICK: String =
    "ON_RUBRIC_CLOSE_CLICK" // событие закрытия окна Стать фотографом
