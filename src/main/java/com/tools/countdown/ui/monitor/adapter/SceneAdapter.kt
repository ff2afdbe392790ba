package com.tools.countdown.ui.monitor.adapter

import android.graphics.Color
import android.view.View
import com.allen.library.shape.ShapeLinearLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.monitorfy.assistant.R
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.ui.base.BaseAdMultiItemQuickAdapter
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import unnamed.SceneItem
import unnamed.ViewVisibilityUtils

/**
 * Only ITEM_TYPE_ITEM rows get content here. No item types are registered in this class.
 */
class SceneAdapter protected constructor() : BaseAdMultiItemQuickAdapter<SceneItem>(null) {

    private lateinit var viewModel: MonitorViewModel

    override fun convert(holder: BaseViewHolder, item: SceneItem) {
        when (item.itemType) {
            ITEM_TYPE_ITEM -> {
                val bean: SceneBean? = item.scene
                if (bean != null) {
                    bean.apply {
                        val sllItem: ShapeLinearLayout =
                            holder.itemView.findViewById(R.id.sllItem)
                        // Highlights the row matching the scene held in viewModel.sceneBean. The
                        // !! throws if that value is null, and viewModel is lateinit.
                        val shapeBuilder = if (viewModel.sceneBean.value!!.id == bean.id){
                            sllItem.getShapeBuilder()?.setSolidColor(Color.parseColor("#FFECECEC"))
                        }else{
                            sllItem.getShapeBuilder()?.setSolidColor(Color.parseColor("#00000000"))
                        }

                        // If getShapeBuilder returns null, nothing is applied and the background
                        // stays as it was.
                        shapeBuilder?.into(sllItem)

                        // For example, name "Home" with num 3 shows "Home(3)".
                        holder.setText(R.id.tvSceneName, name +"(${bean.num})")

                        // Default scenes hide their rename and delete icons.
                        if (is_default == 1) {
                            ViewVisibilityUtils.hide(holder.getView(R.id.iv_rename))
                            ViewVisibilityUtils.hide(holder.getView(R.id.iv_delete))
                        }

                        // No handler is attached to these actions, so each click fails with a NullPointerException
                        holder.itemView.setOnClickListener {
                            throw NullPointerException()
                        }

                        holder.getView<View>(R.id.iv_rename).setOnClickListener {
                            throw NullPointerException()
                        }
                        holder.getView<View>(R.id.iv_delete).setOnClickListener {
                            throw NullPointerException()
                        }


                    }
                }
            }
        }
    }
}
