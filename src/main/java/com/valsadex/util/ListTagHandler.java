package com.valsadex.util;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Vector;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler{
	private int listCounter = 0;
	private Vector tagStack = new Vector();
	private Vector counterStack = new Vector();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) { 
        	if (opening){
                tagStack.add(tag);
                counterStack.add(listCounter);
                listCounter = 0;
        	}else if (!tagStack.isEmpty()){
        		tagStack.remove(tagStack.size() - 1);
        		listCounter = (Integer) counterStack.remove(counterStack.size() - 1);
        	}
        }else if (tag.equals("li")){
        	if (opening){
        		// nop
        	}else{
        		this.applyListSpan(output);
        	}
        }
	}

	private void applyListSpan(Editable output){
        if (tagStack.lastElement().equals("ul")){
            output.append("\n");
            String listItems[] = output.toString().split("\n");
            int lastIndex = listItems.length - 1;
            int start = output.length() - listItems[lastIndex].length() - 1;
            output.setSpan(new BulletSpan(tagStack.size()*15), start, output.length(), 0);
        } else if (tagStack.lastElement().equals("ol")){
            listCounter++;
            output.append("\n");
            String listItems[] = output.toString().split("\n");
            int lastIndex = listItems.length - 1;
            int start = output.length() - listItems[lastIndex].length() - 1;
            output.insert(start, listCounter + ". ");
            output.setSpan(new LeadingMarginSpan.Standard(tagStack.size()*15), start, output.length(), 0);
        }
	}
}
