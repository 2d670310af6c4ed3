/*
 * Wraps the list of UI item beans that a panel-more use case hands back as its response value.
 */
package com.tuya.smart.panel.base.usecase.panelmore.response

import com.tuya.smart.arch.clean.UseCase
import com.tuya.smart.uispec.list.bean.IUIItemBean

/**
 * 返回给view的数据为统一的uiitem
 */
open class PanelMoreResponse(
        data: List<IUIItemBean>
) : UseCase.ResponseValue {
    var data: List<IUIItemBean> = data
}
