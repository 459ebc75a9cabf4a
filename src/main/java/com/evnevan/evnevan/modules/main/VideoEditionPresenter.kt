/*
 * Presenter for VideoEditionActivity, adding nothing to what BasePresenter provides.
 */
package com.evnevan.evnevan.modules.main

import com.evnevan.evnevan.common.BasePresenter

class VideoEditionPresenter : BasePresenter<VideoEditionActivity>()
