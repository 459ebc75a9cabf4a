/*
 * Registers an application-level Glide module through the annotation, so Glide generates its
 * app-specific API.
 */
package com.evnevan.evnevan.common.utils.image

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class DVAGlideApp : AppGlideModule()
