package com.valsadex.util;

public final class LineRange{
    final LineOwner owner;
    
    LineRange(LineOwner owner){
        this.owner = owner;
    }
    
    private int lowerBound(){
        return owner.firstLine;
    }
    
    private int upperBound(){
        return owner.lastLine;
    }
    
    private int firstLine(){
        return lowerBound() + 1;
    }
    
    private int lastLine(){
        return upperBound() - 1;
    }
    
    public int size(){
        return upperBound() - firstLine();
    }
    
    public String[] toArray(){
        String[] a = new String[size()];
        int i = firstLine();
        for (int j = 0; i <= lastLine(); i++, j++){
            a[j] = owner.lineText(owner.lineOffset(i));
        }
        return a;
    }
}
