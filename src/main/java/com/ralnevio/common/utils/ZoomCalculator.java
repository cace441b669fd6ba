package com.ralnevio.common.utils;

import com.ralnevio.common.BaseCameraFragment;

import java.util.List;

public final class ZoomCalculator
{
    private ZoomCalculator()
    {
    }

    /**
     * Index of the zoom ratio nearest to the factor. Ratios are in percent, as Camera.Parameters
     * lists them, so a factor of 2 looks for 200. 0 when the camera lists none.
     */
    public static int getZoomIndex(BaseCameraFragment fragment, float factor)
    {
        List<Integer> ratios = fragment.getZoomRatios();
        int best = 0;
        if (ratios == null)
        {
            return best;
        }
        float target = factor * 100;
        for (int i = 1; i < ratios.size(); i++)
        {
            if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target))
            {
                best = i;
            }
        }
        return best;
    }
}
