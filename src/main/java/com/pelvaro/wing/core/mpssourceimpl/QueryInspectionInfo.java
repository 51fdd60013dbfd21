/*
 * Reduces a query to flags for this farm in one pass: inspectQuery reads the source-name,
 * resource-type, id and session-state conditions and fills a fresh instance, which only getters
 * read afterwards. A condition absent from the query means no restriction.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.core.Query;

import java.util.Arrays;
import java.util.List;

/**
 * What a query asks of this farm: whether it names the farm, which resource types it wants, a
 * specific resource id, and whether only disconnected sessions are wanted.
 */
class QueryInspectionInfo {
    private boolean farmSelected;
    private boolean publishedApps;
    private boolean publishedDesktops;
    private boolean publishedDocs;
    private boolean folders;
    private boolean sessions;
    private boolean sessionControl;
    private boolean disconnectedSessionsOnly;
    private String specificResourceID;

    private QueryInspectionInfo() {
    }

    static QueryInspectionInfo inspectQuery(Query query, String farmName) {
        QueryInspectionInfo info = new QueryInspectionInfo();
        String[] sources = query.getValues("Citrix.NameOfSource");
        // With no source-name condition every farm is selected; with values ["A", "B"], a farm is
        // selected only if farmName equals "A" or "B" exactly, case included.
        info.farmSelected = sources == null || Arrays.asList(sources).contains(farmName);

        String[] types = query.getValues("Citrix.ResourceType");
        List wanted = types == null ? null : Arrays.asList(types);
        // With no type condition every flag is true; with types naming only the application and
        // folder types, only publishedApps and folders are true.
        info.publishedApps = wanted == null || wanted.contains("Citrix.MPS.Application");
        info.publishedDesktops = wanted == null || wanted.contains("Citrix.MPS.Desktop");
        info.publishedDocs = wanted == null || wanted.contains("Citrix.MPS.Document");
        info.folders = wanted == null || wanted.contains("Citrix.Folder");
        info.sessions = wanted == null || wanted.contains("Citrix.MPS.Session");
        info.sessionControl = wanted == null || wanted.contains("Citrix.MPS.CurrentSessions");

        String[] ids = query.getValues("Citrix.Id");
        // Only the first id is kept, and an empty id array counts as absent.
        info.specificResourceID = ids == null || ids.length == 0 ? null : ids[0];

        String[] states = query.getValues("Citrix.MPS.SessionState");
        // Disconnected-only needs exactly one state value equal to Disconnected; two values, even
        // if both are Disconnected, leave the flag false.
        info.disconnectedSessionsOnly = states != null && states.length == 1 && "Disconnected".equals(states[0]);
        return info;
    }

    boolean isFarmSelected() {
        return farmSelected;
    }

    boolean getPublishedApps() {
        return publishedApps;
    }

    boolean getPublishedDesktops() {
        return publishedDesktops;
    }

    boolean getPublishedDocs() {
        return publishedDocs;
    }

    boolean getFolders() {
        return folders;
    }

    boolean getSessions() {
        return sessions;
    }

    boolean getSessionControl() {
        return sessionControl;
    }

    boolean getDisconnectedSessionsOnly() {
        return disconnectedSessionsOnly;
    }

    /** @return the first value of the query's id condition, or null */
    String getSpecificResourceID() {
        return specificResourceID;
    }
}
