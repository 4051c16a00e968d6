/*
 * File-private bundle key constants "param1" and "param2".
 */
@file:JvmName("DemoPeriod2FragmentKt")

package com.lanreno.app.cameraeasyar2.demoperiod

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
