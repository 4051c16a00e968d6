package com.lanreno.app

/**
 * Argument bundle keys, and they must stay distinct so that neither value overwrites the other.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
