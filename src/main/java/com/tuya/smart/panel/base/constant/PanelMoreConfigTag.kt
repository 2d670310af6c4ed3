/*
 * Holds named string tags and float type codes for configuration entries, mostly paired by name
 * (TAG_OTA with TYPE_DEVICE_OTA, for example); every field is a mutable var in the companion
 * object, so it is shared process-wide and any caller can reassign it at runtime.
 */
package com.tuya.smart.panel.base.constant

class PanelMoreConfigTag {
    companion object {
        var TAG_HEADER = "header"
        var TAG_DEV_INFO = "device_info"

        var TAG_MODIFY_GROUP_DEV = "group_edit_devices"

        //子设备从网关迁移
        var TAG_SUB_DEVICE_MIGRATE = "sub_device_migrate"
        var TAG_DEVICE_NET_INFO = "device_net_info"
        var TAG_SCENE_AUTO = "scene_and_automation"
        var TAG_THIRD_CONTROL = "third-party_control"
        var TAG_OFFLINE_REMIND = "off_line_warn"
        var TAG_DEV_FROM = "device_from"

        var TAG_MULTI_CONTROL = "bind_multi_control_link"
        var TAG_SYNC_CONTROL="sync_control"//同步控制按钮
        var TAG_SHARE = "panel_share_group_or_device"
        var TAG_GROUP_CREATE = "group_create"
        var TAG_DEV_LINK = "link_device"
        var TAG_NETWORK_CHECK = "check_device_network"
        var TAG_FEEDBACK = "help_and_feedback"
        var TAG_ADD_TO_DESKTOP = "add_icon_to_home_screen"
        var TAG_OTA = "check_firmware_update"

        var TAG_THIRD_CONTROL_SECTION = "section"

        var TAG_OFFLINE_REMIND_SECTION = "section_off_line_warn"
        var TAG_OTHER_SECTION = "section_other"

        var TAG_REMOVE = "footer"

        var TAG_EMPTY = "empty"

        //添加自定义H5
        var TAG_H5 = "got_h5"

        //显示红外网关子设备
        var TAG_SHOW_CONTROL = "show_infrared_gateway_sub_device"
        /**
         * Type codes mostly rise in steps of three, which leaves room between neighbours, such as
         * TYPE_SHOW_CONTROL at 55.0 between 54 and 57.
         */
        var TYPE_DEVICE_IMG = 1f
        var TYPE_DEVICE_RENAME = 6f
        var TYPE_DEVICE_POSITION = 9f
        var TYPE_DEVICE_INFO = 15f

        var TYPE_DEVICE_NET_INFO = 16f
        var TYPE_GROUP_MANAGE_DEVICE = 18f

        /**
         * The device and group scene codes share 21.0, so a type code alone cannot tell them
         * apart; only the tag does.
         */
        var TYPE_DEVICE_SCENE_AUTO = 21.0f
        var TYPE_GROUP_SCENE_AUTO = 21.0f


        /**
         * A section code sits 0.1 below its entry's code (23.9 against 24.0), so an ascending sort
         * puts the section directly before that entry.
         */
        var TYPE_DEVICE_THIRD_CONTROL_SECTION = 23.9f
        var TYPE_DEVICE_THIRD_CONTROL = 24.0f

        /**
         * The same 0.1 offset applies here: 26.9 sorts just before 27.
         */
        var TYPE_DEVICE_OFFLINE_REMIND_SECTION = 26.9f
        var TYPE_DEVICE_OFFLINE_REMIND = 27f
        var TYPE_SUBTITLE_OTHER = 30f
        var TYPE_SHARE_DEVICE_FROM = 32f
        var TYPE_DEVICE_SYNC_CONTROL = 33.0f
        var TYPE_GROUP_SHARE = 36f
        var TYPE_DEVICE_MULTI_CONTROL = 39f
        var TYPE_DEVICE_SHARE = 42f

        var TYPE_DEVICE_CREATE_GROUP = 45f

        var TYPE_DEVICE_LINK = 48f
        var TYPE_FEEDBACK = 51f
        var TYPE_ADD_TO_DESKTOP = 54f
        var TYPE_SHOW_CONTROL = 55.0f
        var TYPE_DEVICE_NETWORK_CHECK = 57f
        var TYPE_DEVICE_OTA = 60f


        /**
         * At 61.0, this code falls after the OTA code of 60 and before the empty code of 63.
         */
        var TYPE_GATEWAY_MIGRATION = 61.0f

        var TYPE_EMPTY = 63f
        /**
         * At 66, this is the largest code, so an ascending order puts it last, in line with its
         * "footer" tag.
         */
        var TYPE_REMOVE = 66f
    }
}
