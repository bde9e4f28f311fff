package com.cydedex.net;

import com.cydedex.support.helper.Profile;

import app.http.Constants;
import app.http.UrlConfig;

/**
 * Server addresses of the older request layer (com.cydedex.request, com.cydedex.manager). Every
 * address is AppHost followed by the endpoint's path; AppHost is the "server_host" setting that
 * ServerConfigFragment saves (it ends with a slash), or the legacy app host of UrlConfig.
 */
public final class NetDef {

    public static final class Result {
        /** The "result" text of a reply whose token is no longer valid (as ErrorCodes reads it). */
        public static final String TokenInvalid = Constants.CODE_STRING;
    }

    public static final class Url {
        public static String AppHost = Profile.readString(Profile.KEY_SERVER_HOST,
                UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_OLD_APP) + "/");

        // user
        public static String UserLogin = AppHost + "user/usrlogin";
        public static String UserLogout = AppHost + "user/user_logout";
        public static String UserRegister = AppHost + "user/register";
        public static String UserForgetPwd = AppHost + "user/forget_passwd";
        public static String UserModifyPwd = AppHost + "user/modify_passwd";
        public static String PhoneLogin = AppHost + "user/phonelogin";
        public static String PhoneRegister = AppHost + "user/phone_register";
        public static String PhoneResetPwd = AppHost + "user/reset_passwd";
        public static String OtherLogin = AppHost + "user/other_login";
        public static String GetProfile = AppHost + "user/get_profile";
        public static String ModifyProfile = AppHost + "user/modify_profile";
        public static String ModifyUsrcfg = AppHost + "user/modify_usrcfg";
        public static String ModifyUsrGroupcfg = AppHost + "user/modify_usrgroupcfg";
        public static String USER_PRESET_INFO = AppHost + "user/user_preset_info";
        public static String GetContact = AppHost + "user/get_contact";
        public static String ErrorReport = AppHost + "app/error_report";
        public static String UpgradeInfo = AppHost + "app/upgrade_info";
        public static String TimeZoneList = AppHost + "common/timezone_list";
        public static String TimeZoneOffset = AppHost + "common/timezone_get";

        // friends
        public static String FriendSearch = AppHost + "user/friendsearch";
        public static String FriendAdd = AppHost + "user/friendadd";
        public static String FriendDelete = AppHost + "user/frienddelete";
        public static String FriendModify = AppHost + "user/friendmodify";
        public static String FriendAccept = AppHost + "user/friendaccept";
        public static String FriendRequest = AppHost + "user/friendrequest";

        // moments
        public static String SnsPost = AppHost + "user/snspost";
        public static String SnsTimeline = AppHost + "user/snstimeline";
        public static String SnsUserPage = AppHost + "user/snsuserpage";
        public static String SnsComment = AppHost + "user/snscomment";
        public static String SnsGetMoment = AppHost + "user/snsgetmoment";
        public static String SnsNewComments = AppHost + "user/snsnewcomment";
        public static String SnsNewMoment = AppHost + "user/snsnewmoment";
        public static String SnsAlbum = AppHost + "user/snsalbum";
        public static String SnsDelete = AppHost + "user/snsdelete";

        // devices
        public static String GetDeviceList = AppHost + "device/device_list";
        public static String GetDevice = AppHost + "device/device_detail";
        public static String AddDevices = AppHost + "device/device_add";
        public static String DeleteDevice = AppHost + "device/device_del";
        public static String ModifyDevice = AppHost + "device/device_modify";
        public static String UpdateDevice = AppHost + "device/devupdate";
        public static String CheckUpdateDevice = AppHost + "device/check_upgrade";
        public static String BindDevice = AppHost + "device/bind_device";
        public static String CheckBind = AppHost + "device/checkbind";
        public static String DeviceMute = AppHost + "device/set_mute";
        public static String DeviceApmode = AppHost + "device/device_apmode";
        public static String GetAddingDevs = AppHost + "device/get_adding_devs";
        public static String GetAddingPassiveDevs = AppHost + "device/get_adding_passive_devs";
        public static String AddingPassiveDevMode = AppHost + "device/adding_passive_dev_mode";
        public static String GetPassive = AppHost + "device/get_passive";
        public static String GetConnectedDevices = AppHost + "device/connected_dev_get";
        public static String GetDeviceUpnp = AppHost + "device/get_device_upnp";
        public static String WAKE_UP_DEVICE = AppHost + "device/wakeup";
        public static String ImageRefresh = AppHost + "device/img_refresh";
        public static String ClearNewFlag = AppHost + "device/clear_new_flag";
        public static String SetDeviceAlarm = AppHost + "device/set_device_alarm";
        public static String SetDoorLightSwitch = AppHost + "device/door_light_set";
        public static String GetTriggers = AppHost + "device/dev_trigger_get";
        public static String getTempHumidList = AppHost + "device/temp_humid_list";
        public static String GetSupport = AppHost + "device/get_support";
        public static String AddGroup = AppHost + "device/group_add";
        public static String DeleteGroup = AppHost + "device/group_del";
        public static String ReList = AppHost + "device/relation_list";
        public static String Relset = AppHost + "device/relation_set";
        public static String Reldel = AppHost + "device/relation_del";
        public static String GetSchedules = AppHost + "device/schedule_get";
        public static String SetSchedule = AppHost + "device/schedule_set";
        public static String DelSchedule = AppHost + "device/schedule_del";
        public static String GetPreset = AppHost + "device/pt_preset_get";
        public static String ModifyPreset = AppHost + "device/pt_preset_set";
        public static String DeletePreset = AppHost + "device/pt_preset_del";

        // sharing
        public static String ShareDevice = AppHost + "device/share_add";
        public static String ShareDevices = AppHost + "device/share_adds";
        public static String ShareOperate = AppHost + "device/share_set";
        public static String SharesDel = AppHost + "device/share_del";
        public static String GetShareDevList = AppHost + "device/share_list";
        public static String SocialShareDevice = AppHost + "device/social_share";

        // doorbell
        public static String SetChime = AppHost + "device/set_chime";
        public static String ChimeScheduleSwitch = AppHost + "device/chime_schedule_switch";
        public static String SetVoiceMessage = AppHost + "device/set_voice_message";
        public static String GetMediaFile = AppHost + "device/mediafile_get";
        public static String AddMediaFile = AppHost + "device/mediafile_add";
        public static String SetMediaFile = AppHost + "device/mediafile_set";
        public static String DelMediaFile = AppHost + "device/mediafile_del";

        // alarms, records, clips, cloud storage
        public static String GetMessageList = AppHost + "message/search";
        public static String DeleteMessage = AppHost + "message/delete";
        public static String RecordList = AppHost + "device/record_list";
        public static String PlayBack = AppHost + "device/playback";
        public static String MakeClip = AppHost + "device/video_clip";
        public static String GetClipList = AppHost + "device/clip_list";
        public static String GetClipStorage = AppHost + "device/clip_storage";
        public static String GetClipPicture = AppHost + "device/clip_picture";
        public static String DeleteClip = AppHost + "device/clip_del";
        public static String ModifyClipName = AppHost + "device/clip_modify";
        public static String StorageServiceList = AppHost + "device/storage_list";
        public static String StorageServicePlan = AppHost + "device/storageplan";

        // modes
        public static String GET_USER_MODE = AppHost + "mode/user_mode_get";
        public static String SET_USER_CURR_MODE = AppHost + "mode/user_mode_set";
        public static String GET_DEVICE_MODE = AppHost + "mode/device_mode_get";
        public static String SET_DEVICE_MODE = AppHost + "mode/device_mode_set";
        public static String RESET_DEBICE_MODE = AppHost + "mode/device_mode_reset";
        public static String SET_BUZZER_SWITCH = AppHost + "device/device_mode_buzzer";
        public static String USER_MODE_SCHEDULE_GET = AppHost + "mode/user_mode_schedule_get";
        public static String USER_MODE_SCHEDULE_ADD = AppHost + "mode/user_mode_schedule_add";
        public static String USER_MODE_SCHEDULE_SET = AppHost + "mode/user_mode_schedule_set";
        public static String USER_MODE_SCHEDULE_DEL = AppHost + "mode/user_mode_schedule_del";

        // rooms
        public static String ROOM_CREATE = AppHost + "room/room_create";
        public static String ROOM_GET_LIST = AppHost + "room/room_list";
        public static String ROOM_UPDATE = AppHost + "room/room_update";
        public static String ROOM_REMOVE = AppHost + "room/room_remove";

        // discovery
        public static String DISCOVERY_DEVICE_LIST = AppHost + "discovery/device_list";
        public static String DISCOVERY_PUBLIC_DEVICE_LIST = AppHost + "discovery/public_device_list";
        public static String DISCOVERY_DEVICE_OPERATE = AppHost + "device/pub_dev_operate";

        // live chat and customer service
        public static String LIVECHAT_GET = AppHost + "livechat/get";
        public static String LIVECHAT_GETLIST = AppHost + "livechat/get_list";
        public static String LIVECHAT_SEND = AppHost + "livechat/send";
        public static String SERVICE_CHATGETINFO = AppHost + "service/chat_get_info";
        public static String SERVICE_CHATSTART = AppHost + "service/chat_start";
        public static String SERVICE_CHATSENDMSG = AppHost + "service/chat_send_msg";
        public static String SERVICE_CHATEND = AppHost + "service/chat_end";
        public static String SERVICE_CHATHISTORY = AppHost + "service/chat_history";
        public static String SERVICE_CHATGETMSG = AppHost + "service/chat_get_msg";
        public static String SERVICE_CHATGETMSGBYMID = AppHost + "service/chat_get_msg_by_mid";

        /** Picture of a device model, the same address the newer screens use. */
        public static String GetDeviveIcon(String model) {
            return UrlConfig.iconUrl(model);
        }

        public static String GetPicture() {
            return UrlConfig.alertsFileHost + "/picture/get_picture";
        }

        public static String UploadPhoto() {
            return UrlConfig.alertsFileHost + "/user/upload_photo";
        }

        public static String SnsUploadPicture() {
            return UrlConfig.alertsFileHost + "/user/sns_upload_picture";
        }

        public static String UploadMediaFile() {
            return UrlConfig.alertsFileHost + "/device/mediafile_upload";
        }
    }
}
