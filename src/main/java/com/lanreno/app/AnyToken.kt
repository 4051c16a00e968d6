package com.lanreno.app

/**
 * An out-parameter: posted with a signal, the listener writes its answer into value.
 */
class AnyToken(var value: Any?)
