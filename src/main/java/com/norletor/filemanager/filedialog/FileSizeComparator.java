/*
 * Orders objects cast to NearbyDevice by getSize(); descending is never changed here, so larger
 * sizes always come first, e.g. sizes 5 and 2 compare as -1.
 */
package com.norletor.filemanager.filedialog;

import com.norletor.apdatacable.NearbyDevice;

import java.util.Comparator;

public class FileSizeComparator implements Comparator {  
	  
    private boolean descending = true;  
  
    @Override
    public int compare(Object arg0, Object arg1) {  
    	// Plain comparisons instead of subtraction avoid long-to-int overflow.
    	long size1 = ((NearbyDevice) arg0).getSize();  
    	long size2 = ((NearbyDevice) arg1).getSize();  
        if (!descending) {  
            if (size1 > size2)  
                return 1;  
            else if (size1 < size2)  
                return -1;  
            else  
                return 0;  
        } else {  
            if (size1 > size2)  
                return -1;  
            else if (size1 < size2)  
                return 1;  
            else  
                return 0;  
        }  
    }  
}
