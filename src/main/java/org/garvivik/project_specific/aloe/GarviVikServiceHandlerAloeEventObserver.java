/*
 * Turns repository events (an event type, JSON metadata, an optional data stream and target index
 * set names) into operations on the Lucene index sets held by the inherited server. The public
 * notifyAloeEvent sends one event to each named index set, buffering the stream once so every set
 * gets its own stream positioned at the start. The protected overload looks the set up, parses the
 * JSON and branches on the event type. Most branches flatten the JSON into parallel name/value
 * lists with flattenToAttValuePairs and filter them into a multi-value map before calling
 * SimpleIndexInterface. Exceptions in the per-set overload are logged and swallowed, so a failure
 * in one set does not stop the loop over the remaining sets.
 */
package org.garvivik.project_specific.aloe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.ValueUtilz;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.garvivik.core.GarviVikException;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.simple.SimpleIndexInterface;
import org.garvivik.webservice.GarviVikServer;

public class GarviVikServiceHandlerAloeEventObserver extends GarviVikServer implements AloeEventObserver {

    /**
     * Each of the four constructors only forwards its arguments to the matching GarviVikServer
     * constructor; this class declares no state of its own.
     */
    public GarviVikServiceHandlerAloeEventObserver(boolean bStartService) throws Exception {
        super(bStartService);
    }

    public GarviVikServiceHandlerAloeEventObserver(int iServicePort) throws Exception {
        super(iServicePort);
    }

    public GarviVikServiceHandlerAloeEventObserver(LinkedHashMap<String, List<String>> indexSetID2luceneIndexPaths,
            List<Boolean> lRemoteAccess4IndexSets, int iServicePort) throws Exception {
        super(indexSetID2luceneIndexPaths, lRemoteAccess4IndexSets, iServicePort);
    }

    
    public GarviVikServiceHandlerAloeEventObserver(List<String> luceneIndexPaths, int iServicePort) throws Exception {
        super(luceneIndexPaths, iServicePort);
    }

    /**
     * Walks only the top-level entries and appends to both lists together, so index i of
     * llAttNames always belongs to index i of llAttValues. An array value yields one pair per
     * element under the same key: {"tag":["a","b"],"x":"1"} gives names [tag, tag, x] and values
     * [a, b, 1]. A nested object value makes Gson's getAsString throw, which the caller's catch
     * then logs.
     */
    protected void flattenToAttValuePairs(JsonObject jsData, LinkedList<String> llAttNames, LinkedList<String> llAttValues) {
        Set<Map.Entry<String, JsonElement>> hsKeys2Values = jsData.entrySet();
        for (Map.Entry<String, JsonElement> key2value : hsKeys2Values) {
            if (key2value.getValue().isJsonArray()) {
                JsonArray arrayValues = key2value.getValue().getAsJsonArray();
                for (int i = 0; i < arrayValues.size(); i++) {
                    // The JsonNull check is needed because Gson's getAsString throws on JsonNull;
                    // null elements are therefore kept as pairs with a null value rather than
                    // dropped.
                    String strValue = ValueUtilz.asString(arrayValues.get(i).isJsonNull() ? null : arrayValues.get(i).getAsString());
                    llAttNames.add(key2value.getKey());
                    llAttValues.add(strValue);
                }
            } else {
                String strValue = ValueUtilz.asString(key2value.getValue().isJsonNull() ? null : key2value.getValue().getAsString());
                llAttNames.add(key2value.getKey());
                llAttValues.add(strValue);
            }
        }
    }

    @Override
    public void notifyAloeEvent(String strEventType, String strJsonData, InputStream streamData, Set<String> hsIndexSets) {
        if (hsIndexSets == null || hsIndexSets.size() == 0) {
            // in the case no index set specified, use the default one -> in the case there is one!
            notifyAloeEvent(strEventType, strJsonData, streamData, "defaultIndexSet");
        }
        else {
            // each index set reads the data from the start
            byte[] data;
            try {
                // A stream can be consumed only once, so it is read fully into memory here and
                // wrapped in a fresh ByteArrayInputStream per index set. A read failure aborts the
                // event for every set.
                data = streamData == null ? null : streamData.readAllBytes();
            }
            catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error", e);
                return;
            }
            for (String strIndexSet : hsIndexSets) {
                // Null names in the set are skipped rather than looked up.
                if (strIndexSet == null)
                    continue;
                notifyAloeEvent(strEventType, strJsonData, data == null ? null : new ByteArrayInputStream(data), strIndexSet);
            }
        }
    }
    
    
    /**
     * Handles one event for one index set. An unknown set name throws GarviVikException, which the
     * catch at the end logs, so nothing is indexed for that set.
     */
    protected void notifyAloeEvent(String strEventType, String strJsonData, InputStream streamData, String strIndexSet) {
        try {
            LuceneIndexSet luceneIndexSet = m_hsIndexSetID2LuceneIndexSet.get(strIndexSet);
            if (luceneIndexSet == null)
                throw new GarviVikException("Index set '" + strIndexSet + "' not known by GarviVikService");
            
            SimpleIndexInterface indexInterface = new SimpleIndexInterface(luceneIndexSet);
            
            // The JSON must be an object; any other top-level value makes getAsJsonObject throw
            // and the event is only logged.
            JsonObject jsData = (new JsonParser()).parse(strJsonData).getAsJsonObject();
            // This name serves both as the JSON key carrying the resource id and as the index
            // attribute used to find the document.
            String strIDAttName = "aloe_resourceId";
            // Adds metadata: every flattened pair except the id is kept, including pairs whose
            // value is null.
            if (AloeEventObserver.EVENT_TYPE_ADD_METADATA_TO_RESOURCE.equals(strEventType)) {
                // convert json input data into simple att-value pairs (in case there are 
                // arrays within the json data structure)
                LinkedList<String> llAttNames = new LinkedList<String>();
                LinkedList<String> llAttValues = new LinkedList<String>();
                flattenToAttValuePairs(jsData,
                        llAttNames, llAttValues);
                // If the key is absent, get returns null and isJsonNull throws a
                // NullPointerException; like the explicit null check below, this ends in the
                // logged catch.
                String strID = ValueUtilz.asString(jsData.get(strIDAttName).isJsonNull() ? null
                        : jsData.get(strIDAttName).getAsString());
                if (strID == null)
                    throw new IllegalStateException("there is no resourceId");
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Will add metadata to document " + strID);
                MultiValueHashMap<String, String> hsAtt2Values = new MultiValueHashMap<String, String>(
                        LinkedList.class);
                for (int i = 0; i < llAttNames.size(); i++) {
                    if (!llAttNames.get(i).equals(strIDAttName)) { // ignore resource id attribute
                        hsAtt2Values.add(llAttNames.get(i), llAttValues.get(i));
                    }
                }
                
                
                indexInterface.append2Document(strIDAttName, strID, hsAtt2Values);
            }
            
            else if (AloeEventObserver.EVENT_TYPE_CHANGE_RESOURCE_METADATA.equals(strEventType)) {
                // convert json input data into simple att-value pairs (in case there are 
                // arrays within the json data structure)
                LinkedList<String> llAttNames = new LinkedList<String>();
                LinkedList<String> llAttValues = new LinkedList<String>();
                flattenToAttValuePairs(jsData,
                        llAttNames, llAttValues);
                String strID = ValueUtilz.asString(jsData.get(strIDAttName).isJsonNull() ? null
                        : jsData.get(strIDAttName).getAsString());
                if (strID == null)
                    throw new IllegalStateException("there is no resourceId");
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Will change metadata of document " + strID);
                MultiValueHashMap<String, String> hsAtt2ValuesNew = new MultiValueHashMap<String, String>(
                        LinkedList.class);
                for (int i = 0; i < llAttNames.size(); i++) {
                    // For {"aloe_resourceId":"7","title":"T","note":null} only title=[T] reaches
                    // replaceDocumentAttributes.
                    if (llAttValues.get(i) != null && !llAttNames.get(i).equals(strIDAttName)) { // ignore resource id attribute
                        hsAtt2ValuesNew.add(llAttNames.get(i), llAttValues.get(i));
                    }
                }
                
                indexInterface.replaceDocumentAttributes(strIDAttName, strID, hsAtt2ValuesNew, null, true);
            }
            
            else if (AloeEventObserver.EVENT_TYPE_DELETED_RESOURCE.equals(strEventType)) {
                // Deletion only needs the id; every other field in the JSON is ignored.
                String strID = ValueUtilz.asString(jsData.get(strIDAttName).isJsonNull() ? null 
                        : jsData.get(strIDAttName).getAsString());
                if (strID == null)
                    throw new IllegalStateException("there is no resourceId");
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Will delete document " + strID);
                indexInterface.deleteDocument(strIDAttName, strID);
            }
            
            else if (AloeEventObserver.EVENT_TYPE_NEW_BOOKMARK_RESOURCE.equals(strEventType)) {
                // convert json input data into simple att-value pairs (in case there are 
                // arrays within the json data structure)
                LinkedList<String> llAttNames = new LinkedList<String>();
                LinkedList<String> llAttValues = new LinkedList<String>();
                flattenToAttValuePairs(jsData,
                        llAttNames, llAttValues);
                String strURL = ValueUtilz.asString(jsData.get("aloe_resourceUri").isJsonNull() ? null
                        : jsData.get("aloe_resourceUri").getAsString());
                if (strURL == null)
                    throw new IllegalStateException("there is no resourceUri");
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Will crawl and index website " + strURL);
                MultiValueHashMap<String, String> hsAttName2Values = new MultiValueHashMap<String, String>(
                        LinkedList.class);
                for (int i = 0; i < llAttNames.size(); i++) {
                    hsAttName2Values.add(llAttNames.get(i), llAttValues.get(i));
                }
                // dont block here in case of crawler (possible long time ++ of running)
                indexInterface.indexDontBlock(strURL, 0, hsAttName2Values);
            }
            
            else if (AloeEventObserver.EVENT_TYPE_NEW_FILE_RESOURCE.equals(strEventType)) {

                // convert json input data into simple att-value pairs (in case there are 
                // arrays within the json data structure)
                LinkedList<String> llAttNames = new LinkedList<String>();
                LinkedList<String> llAttValues = new LinkedList<String>();
                flattenToAttValuePairs(jsData,
                        llAttNames, llAttValues);
                // JsonNull is tested first because getAsString would throw on it; a missing key
                // throws a NullPointerException instead, which the catch logs.
                if (jsData.get("aloe_fileName").isJsonNull())
                    throw new IllegalStateException("there is no fileName");
                String strFileName = ValueUtilz.asString(jsData.get("aloe_fileName").getAsString());
                if (strFileName == null)
                    throw new IllegalStateException("there is no fileName");
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Will index file " + strFileName);
                String strBase64ContentAttName = "aloe_base64EncodedResourceContent";
                
                // remove base64 encoded content from metadata
                MultiValueHashMap<String, String> hsAtt2ValuesNew = new MultiValueHashMap<String, String>(
                        LinkedList.class);
                // The base64 content pair is dropped so that the encoded file body is not stored
                // as a metadata value; all other pairs are kept.
                for (int i = 0; i < llAttNames.size(); i++) {
                    if (!strBase64ContentAttName.equals(llAttNames.get(i))) { // ignore content attribute
                        hsAtt2ValuesNew.add(llAttNames.get(i), llAttValues.get(i));
                    }
                }
                
                indexInterface.indexDontBlock(streamData, strFileName, hsAtt2ValuesNew);
            }
            
            else if (AloeEventObserver.EVENT_TYPE_REMOVE_METADATA_FROM_RESOURCE.equals(strEventType)) {
                // convert json input data into simple att-value pairs (in case there are 
                // arrays within the json data structure)
                LinkedList<String> llAttNames = new LinkedList<String>();
                LinkedList<String> llAttValues = new LinkedList<String>();
                flattenToAttValuePairs(jsData, llAttNames,
                        llAttValues);
                if (jsData.get(strIDAttName).isJsonNull())
                    throw new IllegalStateException("there is no resourceId");
                String strID = ValueUtilz.asString(jsData.get(strIDAttName).getAsString());
                if (strID == null)
                    throw new IllegalStateException("there is no resourceId");
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Will remove document metadata from " + strID);
                MultiValueHashMap<String, String> hsAtt2Values = indexInterface
                        .getDocument(strIDAttName, strID);
                for (int i = 0; i < llAttNames.size(); i++) {
                    if (!llAttNames.get(i).equals(strIDAttName)) // metadate does not cotain the resource id attribute
                    {
                        // A null value removes the whole attribute, a non-null one only that
                        // value: with stored tag=[a,b], {"tag":"a"} leaves tag=[b] while
                        // {"tag":null} removes tag.
                        if (llAttValues.get(i) == null)
                            hsAtt2Values.remove(llAttNames.get(i)); // remove complete attribute name
                        else
                            hsAtt2Values.remove(llAttNames.get(i), llAttValues.get(i)); // remove only matching key/value pair
                    }
                }
                // getDocument must run before deleteDocument, since the edited map is the only
                // copy of the remaining attributes that insertDocument writes back.
                indexInterface.deleteDocument(strIDAttName, strID);
                indexInterface.insertDocument(hsAtt2Values);
            }
            
            else if (AloeEventObserver.EVENT_TYPE_CHANGE_RESOURCES_WITH_KEYS.equals(strEventType)) {
                // split the json data into the dataset id attribute name, the new values and the key attributes
                MultiValueHashMap<String, String> hsIDAttNames2Values = new MultiValueHashMap<String, String>();
                String strAssociatedAttributesDatasetID = null;
                MultiValueHashMap<String, String> hsAttNames2Values = new MultiValueHashMap<String, String>();
                
                Set<Map.Entry<String, JsonElement>> hsKeys = jsData.entrySet();
                for (Map.Entry<String, JsonElement> key2value : hsKeys) {
                    if ("aloe_datasetIdAttributeName".equals(key2value.getKey()))
                        strAssociatedAttributesDatasetID = ValueUtilz.asString(key2value.getValue().getAsString());
                    else if ("aloe_newValues".equals(key2value.getKey())) {
                        // Each element of the new-values array must be an object; only its first
                        // entry is read, and an empty object makes next() throw
                        // NoSuchElementException.
                        JsonArray jsaNewEntries = key2value.getValue().getAsJsonArray();
                        for (int i = 0; i < jsaNewEntries.size(); i++) {
                            JsonObject newEntry = jsaNewEntries.get(i).getAsJsonObject();
                            Map.Entry<String, JsonElement> entry = newEntry.entrySet().iterator().next();
                            String strAttName = ValueUtilz.asString(entry.getKey());
                            String strAttValue = ValueUtilz.asString(entry.getValue().isJsonNull() ? null
                                        : entry.getValue().getAsString());
                            // For
                            // {"aloe_datasetIdAttributeName":"ds","aloe_newValues":[{"a":"1"},{"a":"2"}],"k":"9"}
                            // this collects a=[1,2], with k=[9] as the key attributes and "ds" as
                            // the dataset attribute name.
                            hsAttNames2Values.add(strAttName, strAttValue);
                        }
                    }
                    else 
                        hsIDAttNames2Values.add(key2value.getKey(), ValueUtilz.asString(key2value.getValue().isJsonNull() ? null
                                : key2value.getValue().getAsString()));
                }
                indexInterface.replaceDocumentDatasetAttributes(hsIDAttNames2Values, strAssociatedAttributesDatasetID, hsAttNames2Values);
            }
            else
                Logger.getLogger(getClass().getName()).fine("received unknown event: " + strEventType);
            
                
        }
        catch (Exception e) {
            // All failures, including unknown sets, bad JSON and missing ids, end here and never
            // reach the caller.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error", e);
        }
    }


}
