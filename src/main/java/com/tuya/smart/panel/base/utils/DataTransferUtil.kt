/*
 * Turns a list of panel menu entries into the UI item beans that a list view renders, then removes
 * a section heading that has nothing clickable after it. menu2IUIItemBean walks the menus once, in
 * order. Each menu takes the first branch that matches it and becomes one kind of bean; a menu
 * that matches no branch is dropped. All header menus feed one shared HeaderViewBean. The method
 * then calls filter on the finished list, and filter rewrites that same list in place.
 */
package com.tuya.smart.panel.base.utils

import android.os.Bundle
import android.text.TextUtils

import com.tuya.smart.panel.R
import com.tuya.smart.panel.base.bean.IMenuBean
import com.tuya.smart.panel.base.bean.RemoveEnum
import com.tuya.smart.panel.base.bean.ThirdControlBean
import com.tuya.smart.panel.base.constant.PanelMoreConfigTag
import com.tuya.smart.panel.base.view.plug.header.HeaderViewBean
import com.tuya.smart.panel.base.view.plug.horizontalList.HorizontalListBean
import com.tuya.smart.panel.base.view.plug.subtitle.SubtitleClickableBean2
import com.tuya.smart.uispec.list.bean.IUIItemBean
import com.tuya.smart.uispec.list.plug.empty.EmptyBean
import com.tuya.smart.uispec.list.plug.text.button.ButtonTextBean
import com.tuya.smart.uispec.list.plug.text.clickable.ClickableTextBean
import com.tuya.smart.uispec.list.plug.text.subheading.SubHeadingTextBean
import com.tuya.smart.uispec.list.plug.text.subtitle.SubTitleClickableBean
import com.tuya.smart.uispec.list.plug.text.switchbt.SwitchTextBean

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

object DataTransferUtil {

    /**
     * Output keeps input order. A menu with no listed tag, no subtitle and no click flag yields
     * nothing, and empty input gives an empty list.
     */
    fun menu2IUIItemBean(menuBeanList: List<IMenuBean>): List<IUIItemBean> {

        val result = ArrayList<IUIItemBean>()

        // This one header bean collects the image, name and position from every header menu, in
        // any order, so later header menus only fill in fields.
        val headerViewBean = HeaderViewBean()
        for (menu in menuBeanList) {
            if (menu.tag.equals(PanelMoreConfigTag.TAG_HEADER)) {
                when {
                    menu.target.toInt() == R.id.action_show_dev_img ->
                        headerViewBean.iconUrl = menu.subTitle
                    menu.target.toInt() == R.id.action_rename ->
                        headerViewBean.devName = menu.subTitle
                    menu.target.toInt() == R.id.action_dev_position ->
                        headerViewBean.devPosition = menu.subTitle
                }

                // The header is added only once, at the position of the first header menu, with a
                // fixed view id.
                if (!result.contains(headerViewBean)) {
                    headerViewBean.id = R.id.rl_panel_edit_device_rl
                    result.add(headerViewBean)
                }

            } else if (menu.menuTypeEnum == IMenuBean.MenuTypeEnum.SUBHEADING) {
                // Data works as a visibility flag here: only Boolean false hides the heading,
                // while null or non-Boolean data shows it.
                if (menu.data !is Boolean || menu.data as Boolean) {
                    val subHeadingTextBean = SubHeadingTextBean()
                    subHeadingTextBean.tag = menu.tag
                    subHeadingTextBean.text = menu.title

                    result.add(subHeadingTextBean)
                }
            } else if (menu.tag.equals(PanelMoreConfigTag.TAG_THIRD_CONTROL)) {
                if (menu.data != null) {
                    val horizontalListBean = HorizontalListBean()
                    // Unchecked cast: any non-null data is taken to be a list of ThirdControlBean.
                    horizontalListBean.list = menu.data as List<ThirdControlBean>
                    result.add(horizontalListBean)
                }

            } else if (menu.tag == PanelMoreConfigTag.TAG_OFFLINE_REMIND) {
                if (menu.data !is Boolean || menu.data as Boolean) {
                    val switchTextBean = SwitchTextBean()
                    // Example: switchMode 1 shows the switch on; 0 or any other value shows it
                    // off.
                    switchTextBean.isOpen = menu.switchMode == 1
                    switchTextBean.text = menu.title
                    switchTextBean.tag = menu.tag
                    result.add(switchTextBean)
                }
            } else if (menu.tag.equals(PanelMoreConfigTag.TAG_REMOVE)) {
                val buttonTextBean = ButtonTextBean()
                buttonTextBean.text = menu.title
                buttonTextBean.id = menu.target.toInt()
                // Data must be a RemoveEnum here, and any other value, including null, throws
                // ClassCastException. Its toString result becomes the tag.
                buttonTextBean.tag = (menu.data as RemoveEnum).toString()
                result.add(buttonTextBean)
            } else if (menu.tag == PanelMoreConfigTag.TAG_OTA) {
                val subtitleClickableBean = SubtitleClickableBean2()
                subtitleClickableBean.text = menu.title
                subtitleClickableBean.subTitle = menu.subTitle
                subtitleClickableBean.tag = menu.tag
                subtitleClickableBean.id = menu.target.toInt()
                // hasNew keeps the bean's default unless data is present, and then that data must
                // be a Boolean.
                if (menu.data != null) {
                    subtitleClickableBean.hasNew = menu.data as Boolean
                }
                result.add(subtitleClickableBean)
            } else if (menu.tag == PanelMoreConfigTag.TAG_EMPTY) {
                val emptyBean = EmptyBean()
                if (menu.data != null) {
                    emptyBean.heightDp = menu.data as Int
                }
                result.add(emptyBean)
            } else if (menu.tag.equals(PanelMoreConfigTag.TAG_DEV_FROM)) {
                val subTitleClickableBean = SubTitleClickableBean()
                subTitleClickableBean.text = menu.title
                subTitleClickableBean.subTitle = menu.subTitle
                subTitleClickableBean.tag = menu.tag
                subTitleClickableBean.id = menu.target.toInt()
                result.add(subTitleClickableBean)
            } else if (!TextUtils.isEmpty(menu.subTitle)) {

                val subTitleClickableBean = SubTitleClickableBean()
                subTitleClickableBean.text = menu.title
                subTitleClickableBean.subTitle = menu.subTitle
                subTitleClickableBean.tag = menu.tag
                subTitleClickableBean.id = menu.target.toInt()
                result.add(subTitleClickableBean)
            } else if (menu.isClick && (menu.data !is Boolean || menu.data as Boolean)) {
                val textBean = ClickableTextBean()
                textBean.text = menu.title
                textBean.tag = menu.tag
                textBean.setId(menu.target.toInt())
                val bundle = Bundle()
                // Only the web action carries a URL, read from data as a String. Other clickable
                // rows get an empty bundle.
                if (textBean.id == R.id.action_goto_web) {
                    bundle.putString("url", menu.data as String)
                }
                textBean.bundle = bundle
                result.add(textBean)
            }
        }
        filter(result)
        return result
    }

    /**
     * 过滤数据：其他分组标题之后没有可点击项时移除该标题
     */
    fun filter(datas: ArrayList<IUIItemBean>) {

        // Works on a copy that is scanned from the end, then writes the result back into datas, so
        // the caller's list changes in place.
        val dataList = CopyOnWriteArrayList<IUIItemBean>()
        dataList.addAll(datas)


        var needFilter = true
        // needFilter stays true until a ClickableTextBean or SubTitleClickableBean is seen. The
        // first other-section heading reached from the end is removed only in that case, and the
        // loop stops there, so only the last such heading is checked. Example: [heading(other),
        // switch, button] drops the heading, while [heading(other), clickable] keeps it.
        for (i in (dataList.size - 1) downTo 0) {
            val iuiItemBean = dataList[i]
            if (iuiItemBean is ClickableTextBean || iuiItemBean is SubTitleClickableBean) {
                needFilter = false
                continue
            }

            if (iuiItemBean is SubHeadingTextBean && PanelMoreConfigTag.TAG_OTHER_SECTION == iuiItemBean.getTag()) {
                if (needFilter) {
                    dataList.removeAt(i)
                }
                break
            }
        }
        datas.clear()
        datas.addAll(dataList)
    }
}
