/*
 * Redraws the server tab visuals for the currently selected node.
 */
package com.velvonex.speedtest.ui

internal suspend fun MainActivity.resolveOptimalTargetVisuals() {
    updateServerTabsVisuals(currentNode)
}
