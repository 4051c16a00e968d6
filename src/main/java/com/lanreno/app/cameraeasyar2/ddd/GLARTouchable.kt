/*
 * Extends GLRaycastable with mutable touch state: several flags, two click counters, and an Int
 * isOver.
 */
package com.lanreno.app.cameraeasyar2.ddd

interface GLARTouchable:GLRaycastable{
    var isDownAtStart:Boolean
    var isSelected:Boolean
    var totalClicks:Int
    var clicks:Int
    var isOver:Int
    var isDisabled:Boolean
    var isRaycastVisible:Boolean
}
