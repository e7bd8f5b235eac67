/*
 * Holds an ordered list of context strings, taken from SemanticInterpretation objects or from a
 * list, and renders it as a JSON array of strings through one shared Jackson ObjectMapper. The
 * list stays null until something is added, and isEmpty treats null and empty alike.
 */
package com.melnodor.liveview.server.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnodor.liveview.client.SemanticInterpretation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SemanticInterpretationList
{   
    private List<String> contextList;
    private static final ObjectMapper mapper = new ObjectMapper();

    public SemanticInterpretationList() 
    {
        
    }

    public boolean isEmpty() {
    	return (contextList == null || contextList.isEmpty());
    }
    
    public SemanticInterpretationList(SemanticInterpretation... semanticInterpretationArray)
    {
        if (semanticInterpretationArray != null && 	semanticInterpretationArray.length > 0){
            // Keeps only each interpretation's context, in array order.
            this.contextList = Arrays.stream(semanticInterpretationArray).map(SemanticInterpretation::getContext).collect(Collectors.toList());
        }
    }

    public SemanticInterpretationList(List<String> contextList)
    {
        if (contextList != null && !contextList.isEmpty()) {
            // Copies the caller's list, so later changes to it do not show here.
            this.contextList = new ArrayList<>();
            contextList.forEach(this.contextList::add);
        }
    }

    public List<String> getContextList()
    {
        // Returns the live list, or null if none was set.
        return contextList;
    }
    
    public void addContext(String context)
    {
    	if (contextList == null) {
    		contextList = new ArrayList<>();
    	}
    	contextList.add(context);
    }

    public void setContextList(List<String> contextList)
    {
        // Stores the given list itself, not a copy, unlike the list constructor.
        this.contextList = contextList;
    }

    public String toString()
    {
        // A null list yields null rather than a JSON array; an empty list still gives [].
        if (contextList == null) {
            return null;
        }

        ArrayNode arr = mapper.createArrayNode();
        contextList.forEach(arr::add);

        String jsonStr = null;
        try {
            jsonStr = mapper.writeValueAsString(arr);
        } catch(JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return jsonStr;
    }
}
