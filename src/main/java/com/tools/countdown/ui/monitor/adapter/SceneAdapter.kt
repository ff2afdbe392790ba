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
import unnamed.hide
import unnamed.show

/**
 * Only ITEM_TYPE_ITEM rows get content here; a tap on a row selects its scene.
 */
class SceneAdapter(private val viewModel: MonitorViewModel) : BaseAdMultiItemQuickAdapter<SceneItem>(viewModel) {

    init {
        addItemType(ITEM_TYPE_ITEM, R.layout.adapter_scene_item)
    }

    override fun convert(holder: BaseViewHolder, item: SceneItem) {
        when (item.itemType) {
            ITEM_TYPE_ITEM -> {
                val bean: SceneBean? = item.scene
                if (bean != null) {
                    bean.apply {
                        val sllItem: ShapeLinearLayout =
                            holder.itemView.findViewById(R.id.sllItem)
                        // Highlights the row matching the scene held in viewModel.sceneBeanLiveData.
                        // The !! throws if that value is null.
                        val shapeBuilder = if (viewModel.sceneBeanLiveData.value!!.id == bean.id){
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
                            holder.getView<View>(R.id.iv_rename).hide()
                            holder.getView<View>(R.id.iv_delete).hide()
                        } else {
                            holder.getView<View>(R.id.iv_rename).show()
                            holder.getView<View>(R.id.iv_delete).show()
                        }

                        // A tap selects this scene and loads its cameras.
                        holder.itemView.setOnClickListener {
                            viewModel.sceneBeanLiveData.value = bean
                            viewModel.getCameraList(sceneId = bean.id)
                        }

                        // The server has no call to rename or delete a scene, so these actions
                        // have no handler and each click fails with a NullPointerException.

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
