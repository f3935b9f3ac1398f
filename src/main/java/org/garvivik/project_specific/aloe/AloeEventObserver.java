package org.garvivik.project_specific.aloe;

import de.dfki.delight.common.HideValueLogs;

import java.io.InputStream;
import java.util.Set;

/**
 * Callback for resource events. The event type is one of the EVENT_TYPE constants below, and the
 * JSON carries the resource metadata. The stream is only read for new file resources.
 */
public interface AloeEventObserver {
    
    
    /**
     * These strings are the wire values that event senders pass as strEventType and that
     * implementations compare against.
     */
    public static final String EVENT_TYPE_NEW_BOOKMARK_RESOURCE = "newBookmarkResource";
    public static final String EVENT_TYPE_NEW_FILE_RESOURCE = "newFileResource";
    public static final String EVENT_TYPE_DELETED_RESOURCE = "deletedResource";
    public static final String EVENT_TYPE_ADD_METADATA_TO_RESOURCE = "addMetadataToResource";
    public static final String EVENT_TYPE_REMOVE_METADATA_FROM_RESOURCE = "removeMetadataFromResource";
    public static final String EVENT_TYPE_CHANGE_RESOURCE_METADATA = "changeResourceMetadata";
    public static final String EVENT_TYPE_CHANGE_RESOURCES_WITH_KEYS = "changeAllResourcesWithKeys";


    /**
     * reports an event concerning a resource
     * 
     * @param strEventType the type of the event
     * @param strJson json metadata about the resource
     * @param streamData stream containing binary data
     * @param hsIndexSet the index sets the event refers to
     */
    public void notifyAloeEvent(String strEventType, String strJson, @HideValueLogs InputStream streamData, Set<String> hsIndexSet);

}
