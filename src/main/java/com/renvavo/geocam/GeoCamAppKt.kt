@file:JvmName("GeoCamAppKt")

package com.renvavo.geocam

import android.content.Context

val Context.container: AppContainer
    get() = (applicationContext as GeoCamApp).container
