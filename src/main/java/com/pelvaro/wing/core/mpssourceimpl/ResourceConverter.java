/*
 * Turns App records from a source into Resource objects, each an attribute map plus attached
 * behaviours. buildAppAndDocResources walks a Vector of App records. It keeps only those that
 * match the type flags in QueryInspectionInfo, and for them adds folder resources (one per path,
 * with every ancestor) and one publication resource each. buildSessionResource builds a resource
 * for one session: identity fields come from one record, and display and security settings come
 * from another. buildSessionControlResource builds a single resource that carries a
 * session-control behaviour. The private add* helpers map raw App fields to typed attribute values
 * and set nothing when a field is null or unrecognised; every resource names the one MPSSourceImpl
 * held here as its source.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.Icon;
import com.pelvaro.wing.Icon4Bpp;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.config.MPSFarmConfig;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.ResourceImpl;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.util.NameValueTargetTriplet;
import com.pelvaro.wing.types.AppDisplaySize;
import com.pelvaro.wing.types.AudioQuality;
import com.pelvaro.wing.types.ClientCookie;
import com.pelvaro.wing.types.ClientType;
import com.pelvaro.wing.types.ColorDepth;
import com.pelvaro.wing.types.EncryptionLevel;
import com.pelvaro.wing.types.FileType;
import com.pelvaro.wing.types.IconType;
import com.pelvaro.wing.types.StreamingLicenseType;
import com.pelvaro.wing.util.FolderPath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Stateless apart from the source reference, so one instance can convert any number of record
 * batches; each call builds fresh Resource objects and collections.
 */
final class ResourceConverter {

    /**
     * Supplies the name written into every Id and name-of-source attribute, the list of allowed
     * client types, and the source handed to each launch and control behaviour.
     */
    private MPSSourceImpl source = null;

    public ResourceConverter(MPSSourceImpl source)
    {
        // Rejecting null here lets every method call source.getName() without its own check.
        if (source == null)
            throw new IllegalArgumentException("source must be non-null");
        this.source = source;
    }

    /**
     * Construct a session resource for a session.
     * @param ma the session's application record
     * @param uia the published application record supplying the display settings
     * @return resource representing the session
     */
    public Resource buildSessionResource(App ma, App uia)
        throws SourceIOException
    {
        Resource resource = new ResourceImpl();
        resource.setAttribute("Citrix.ResourceType", "Citrix.MPS.Session");

        // The session Id is this prefix plus host id and session id; for source farmA, host h1 and
        // session 7 it ends in .Session.farmA.h1.7, so two sessions on different hosts with the
        // same session id still get distinct Ids.
        String id = "Citrix.MPS.Session." + source.getName();

        // Include the host ID
        resource.setAttribute("Citrix.Id",
                              id + "." + ma.getHostId() + "." + ma.getSessionId());
        resource.setAttribute("Citrix.NameOfSource", source.getName());

        resource.setAttribute("Citrix.IdAtSource", ma.getAppName());

        // Here remote access is the inverse of the record's disabled flag, whereas
        // populateResources reads getRemoteAccessEnabled for the same key.
        resource.setAttribute("Citrix.MPS.RemoteAccessEnabled", new Boolean(!ma.getDisabled()));

        resource.setAttribute("Citrix.MPS.ServerType", ma.getServerType());
        resource.setAttribute("Citrix.MPS.HostId", ma.getHostId());
        resource.setAttribute("Citrix.MPS.HostId.Type", ma.getHostIdType());

        resource.setAttribute("Citrix.MPS.SessionId", ma.getSessionId());

        // The desktop flag is read from uia, not ma; every attribute from here to the SSL flag is
        // taken from uia except the cookies.
        resource.setAttribute("Citrix.MPS.AppIsDesktop", new Boolean(uia.getAppIsDesktop()));

        // Cookies come from the session record ma, while the four display, colour, audio and
        // encryption helpers that follow read the published record uia.
        addCookies(ma, resource);
        addDisplaySizeAttribute(uia, resource);
        addColorDepthAttribute(uia, resource);
        addAudioQualityAttribute(uia, resource);
        addEncryptionAttribute(uia, resource);

        
        // A null publisher name falls back to the source name, so this attribute is never left
        // unset.
        if (uia.getPublisherName() != null)
            resource.setAttribute("Citrix.MPS.PublisherName", uia.getPublisherName());
        else
            resource.setAttribute("Citrix.MPS.PublisherName", source.getName());

        resource.setAttribute("Citrix.MPS.SSLEnabled", new Boolean(uia.getSSLEnabled()));
        // The state is written as the fixed string Disconnected whatever the record holds.
        resource.setAttribute("Citrix.MPS.SessionState", "Disconnected"); // Disconnected vs Active

        // The launcher is given the resource object itself, so attributes appended after this
        // point, such as the access client below, are still on the object it holds.
        MPSLaunchImpl launcher = new MPSLaunchImpl(source, resource);
        resource.setBehavior("Citrix.MPS.Launch", launcher);

        // The accessClient should always be ICA_30. 
        resource.appendAttributeValue("Citrix.MPS.AccessClient", ClientType.ICA_30);

        return resource;
    }

    /**
     * Returns a list whose first element is the root folder resource (built from a FolderPath with
     * a null string). That element is present even when appsAndDocs is null or empty, in which
     * case nothing else is added. qinfo is read for every record, so it must be non-null whenever
     * the Vector has elements; config and ctx are only passed on to populateResources.
     */
    public ArrayList buildAppAndDocResources(MPSFarmConfig config,
                                                    Vector appsAndDocs,
                                                    Context ctx,
                                                    QueryInspectionInfo qinfo)
    {
        ArrayList resources = new ArrayList();
        // Maps a folder path string to its folder resource; it is shared by every populateFolders
        // call in this invocation, so each path yields at most one folder resource in the returned
        // list.
        HashMap folderResourceSet = new HashMap();

        // add Root folder
        populateFolders(folderResourceSet, resources, new FolderPath((String)null),false);

        // add publications
        if( (appsAndDocs != null) && (appsAndDocs.size() > 0) ) {
            Enumeration appsAndDocsEnum = appsAndDocs.elements();
            while (appsAndDocsEnum.hasMoreElements()) {
                App ma = (App)appsAndDocsEnum.nextElement();

                FolderPath folderPath = new FolderPath(ma.getFolder());

                boolean addFolderResources = false;
                boolean addResource = false;
                boolean appIsHosted = false;

                // With all three type flags off, no publication resource is produced and records
                // serve only as a source of folder paths, and only when the folders flag is on;
                // for example, with only getFolders true, every record contributes its folder
                // chain and nothing else.
                if (qinfo.getPublishedDesktops() == false &&
                    qinfo.getPublishedApps()     == false &&
                    qinfo.getPublishedDocs()     == false) {
                    // If we are not requested to discriminate between various types of resources,
                    // then, we assume the only resources we care about are folders.... so we pick
                    // up folders from 'all' of the resource records.
                    addFolderResources = qinfo.getFolders();

                } else {

                    // A record counts as a document when content, as a desktop when desktop, and
                    // as an application when it is neither. A record that is both content and
                    // desktop passes if either the documents or the desktops flag is set. For
                    // example, with only the documents flag on, a desktop record is skipped
                    // entirely, folders included.
                    if (      (ma.getAppIsContent()  &&  qinfo.getPublishedDocs())      ||
                              (ma.getAppIsDesktop()  &&  qinfo.getPublishedDesktops()) ||
                              (ma.getAppIsContent()  == false && ma.getAppIsDesktop()  == false && qinfo.getPublishedApps()) ) {
                        // Folders of a matching record are still only added when the folders flag
                        // is set; the publication resource itself is added regardless.
                        addFolderResources = qinfo.getFolders(); // add folders for apps and docs
                        addResource        = true;
                        // Only desktop records mark their folder chain with the has-desktop flag;
                        // applications and documents pass false.
                        appIsHosted        = ma.getAppIsDesktop();
                    }
                }

                // Folders are populated before the publication, so a record's new folder resources
                // precede it in the returned list.
                if (addFolderResources) 
                    populateFolders(folderResourceSet, resources, folderPath,appIsHosted);

                if (addResource)
                    populateResources(resources, ma, folderPath, config, ctx);
            }

            return resources;
        } else
            return resources;
    }

    /**
     * Construct Citrix.MPS.App, .Desktop or .Doc resources for publications, adding them to the
     * list given as a parameter.
     * @param resources the list to add the constructed resources to
     * @param ma the published application record
     * @param folderPath that specifies the folder to use
     */
    private
    void populateResources(ArrayList resources,
                           App ma,
                           FolderPath folderPath,
                           MPSFarmConfig mpsconfig,
                           Context ctx)
    {
        Resource resource = new ResourceImpl();
        
        //This is the resource string that used by application data
        String resourceStrBtwnId = null;

        // Content is tested before desktop, so a record flagged as both gets the document Id
        // prefix and, further down, the document resource type.
        if (ma.getAppIsContent())
        {
            resourceStrBtwnId = "Citrix.MPS.Doc.";
        }
        else if (ma.getAppIsDesktop())
        {
            resourceStrBtwnId = "Citrix.MPS.Desktop.";
        }
        else
        {
            resourceStrBtwnId = "Citrix.MPS.App.";
        }

        String id = resourceStrBtwnId + source.getName() + ".";

        // The Id is prefix, source name and app name; an application record named notepad from
        // source farmA gets an Id ending .App.farmA.notepad.
        resource.setAttribute("Citrix.Id", id + ma.getAppName());
        
        resource.setAttribute("Citrix.DisplayPath", folderPath.toString());
        
        resource.setAttribute("Citrix.DisplayName", ma.getDisplayName());
        
        // When the record carries icon data, all of it becomes the multi-image list. The display
        // icon is the first entry with colour depth 4 and size 32; if no entry matches, no display
        // icon attribute is set at all.
        if (ma.getIconData().size() != 0)
        {
            Object [] tempArray = ma.getIconData().toArray();

            resource.setAttributeValues("Citrix.MultiImageIcon", tempArray);

            // Set the display icon to the 32 pixel icon with 4 bit (16 colors) color depth. 
            for (int i = 0; i < tempArray.length; ++i)
            {
                Icon icon = (Icon) tempArray[i];
                if (icon.getColorDepth() == 4
                    && icon.getSize() == 32)
                {
                    resource.setAttribute("Citrix.DisplayIcon", icon);
                    break;
                }
            }
        }
        else
        {
            // Without icon data the single getIcon value serves as both the one-element image list
            // and the display icon.
            resource.setAttributeValues("Citrix.MultiImageIcon",
                                               new Object[] { ma.getIcon() });
            resource.setAttribute("Citrix.DisplayIcon", ma.getIcon());
        }

        // The info list is rebuilt from whatever the image attribute now holds, so entry i
        // describes image i. Every element must be an Icon or the cast fails; each entry gets
        // format raw.
        Object [] tempArray = resource.getAttributeValues("Citrix.MultiImageIcon");
        IconType[] multiInfo = new IconType[tempArray.length];
        for (int i = 0; i < tempArray.length; ++i)
        {
            Icon icon = (Icon) tempArray[i];
            multiInfo[i] = new IconType(icon.getSize(),
                                        icon.getColorDepth(),
                                        "raw");
        }
        resource.setAttributeValues("Citrix.MultiImageIconInfo", multiInfo);

        resource.setAttribute("Citrix.Description", ma.getDescription());

        resource.setAttribute("Citrix.NameOfSource", source.getName());
        resource.setAttribute("Citrix.IdAtSource", ma.getAppName());

        resource.setAttribute("Citrix.MPS.SequenceNumber", new Integer(ma.getSequenceNum()));

        resource.setAttribute("Citrix.MPS.ServerType", ma.getServerType());

        resource.setAttribute("Citrix.MPS.ShowOnDesktop", new Boolean(ma.getDesktop()));

        resource.setAttribute("Citrix.MPS.StartMenu.Show", new Boolean(ma.getStartmenu()));
        resource.setAttribute("Citrix.MPS.StartMenu.Root", ma.getStartmenuRoot());
        resource.setAttribute("Citrix.MPS.StartMenu.Path", ma.getStartmenuPath());
        resource.setAttribute("Citrix.MPS.RemoteAccessEnabled", new Boolean(ma.getRemoteAccessEnabled()));

        // Enabled is the inverse of the disabled flag, while the remote-access attribute above
        // comes from a separate getter.
        resource.setAttribute("Citrix.Enabled", new Boolean(!ma.getDisabled()));

        // Documents get only an access URL: no display, client or streaming attributes, no cookies
        // and no launch behaviour.
        if (ma.getAppIsContent())
        {
            resource.setAttribute("Citrix.ResourceType", "Citrix.MPS.Document");
            resource.setAttribute("Citrix.AccessURL", ma.getContentAdr());
        }
        else
        {
            if (ma.getAppIsDesktop())
                resource.setAttribute("Citrix.ResourceType", "Citrix.MPS.Desktop");
            else
                resource.setAttribute("Citrix.ResourceType", "Citrix.MPS.Application");

            
            addDisplaySizeAttribute(ma, resource);
            addColorDepthAttribute(ma, resource);
            addAudioQualityAttribute(ma, resource);
            addEncryptionAttribute(ma, resource);
            // A null config is treated as file-type association enabled, so file-type attributes
            // are added unless a config explicitly turns them off.
            if(mpsconfig == null || mpsconfig.getFTAEnabled())
                addFileTypeAttributes(ma, resource);

            if (ma.getPublisherName() != null)
                resource.setAttribute("Citrix.MPS.PublisherName", ma.getPublisherName());
            else
                resource.setAttribute("Citrix.MPS.PublisherName", source.getName());

            resource.setAttribute("Citrix.MPS.SSLEnabled", new Boolean(ma.getSSLEnabled()));

            // Each client string is mapped with ClientType.fromString. An ICA_30 entry or the
            // literal all adds ICA_30 and RDP, but each only if the source's client list contains
            // it; a RADE entry adds RADE under the same check. Other values add nothing, and a
            // null array leaves the attribute unset.
            String[] appClients = ma.getClientTypes();
            if (appClients != null)
            {
                for (int i = 0; i < appClients.length; i++)
                {

                    ClientType client = ClientType.fromString(appClients[i]);

                    if (ClientType.ICA_30 == client || "all".equals(appClients[i]))
                    {
                        if (source.getClientTypeList().contains(ClientType.ICA_30))
                        {
                            resource.appendAttributeValue("Citrix.MPS.AccessClient", ClientType.ICA_30);
                        }
                        if (source.getClientTypeList().contains(ClientType.RDP))
                        {
                            resource.appendAttributeValue("Citrix.MPS.AccessClient", ClientType.RDP);
                        }
                    }
                    else if (ClientType.RADE == client)
                    {
                        if (source.getClientTypeList().contains(ClientType.RADE))
                        {
                            resource.appendAttributeValue("Citrix.MPS.AccessClient", ClientType.RADE);
                        }
                    }
                }
            }

            // The null test uses the record's settings object but the value written comes from the
            // record's own getter; the same pattern holds for the extra command line and run-safer
            // level below.
            if (ma.getSettings().getRadeInitialApp() != null)
                resource.setAttribute("Citrix.MPS.RadeInitialApp", ma.getRadeInitialApp());

            if (ma.getSettings().getRadeExtraCmdLine() != null)
                resource.setAttribute("Citrix.MPS.RadeExtraCmdLine", ma.getRadeExtraCmdLine());

            // A missing offline mode is written as the string none, so the attribute is always
            // present on applications and desktops.
            if (ma.getRadeOfflineMode() == null)
                resource.setAttribute("Citrix.MPS.RadeOfflineMode", "none");
            else
                resource.setAttribute("Citrix.MPS.RadeOfflineMode", ma.getRadeOfflineMode());

            // Any license string that fromString does not recognise, including null if fromString
            // accepts it, falls back to StreamingLicenseType.ONLINE.
            StreamingLicenseType streamingType = StreamingLicenseType.fromString(ma.getRadeLicenseType());
            if (streamingType == null)
                resource.setAttribute("Citrix.MPS.RadeLicenseType", StreamingLicenseType.ONLINE);
            else
                resource.setAttribute("Citrix.MPS.RadeLicenseType", streamingType);

            if (ma.getSettings().getRadeRunSaferLevel() != null)
                resource.setAttribute("Citrix.MPS.RadeRunSaferLevel", ma.getRadeRunSaferLevel());

            resource.setAttribute("Citrix.MPS.AppIsDesktop", new Boolean(ma.getAppIsDesktop()));

            // The power-off flag and the desktop-control behaviour are attached only when the
            // permissions collection contains machine-poweroff; otherwise neither is set, not even
            // as false.
            if (ma.getPermissions() != null) {
                if (ma.getPermissions().contains("machine-poweroff") ) {
                    resource.setAttribute("Citrix.MPS.DesktopCanPowerOff", new Boolean(true) );

                    MPSDesktopControlImpl desktopControl = new MPSDesktopControlImpl(source, resource);
                    resource.setBehavior("Citrix.MPS.DesktopControl", desktopControl);
                }
            }

            addCookies(ma, resource);

            // now set behavior, after setting application dependent attributes
            MPSLaunchImpl launcher = new MPSLaunchImpl(source, resource);
            resource.setBehavior("Citrix.MPS.Launch", launcher);
        }

        // Every call appends exactly one resource, after all of its attributes and behaviours are
        // in place.
        resources.add(resource);
    }

    /**
     * Construct Citrix.Folder resources for publications, adding them to the
     * list given as a parameter. Also calls itself recursively to create resources
     * for the parent folders of the given folder (unless they're already created).
     * @param folderResourceSet store for folder resources, so that at most one resource
     * is created per folder path, and so it can be searched.
     * @param resources the list to add the constructed resources to
     * @param folderPath that specifies the folder to use (may be null).
     */
    private void populateFolders(HashMap folderResourceSet,
                                        ArrayList resources,
                                        FolderPath folderPath,
                                        boolean hasDesktop)
    {
        // A null path ends the upward recursion; the root is reached when getParent returns null.
        if (folderPath == null)
            return;

        // If the folder already exists, only the has-desktop flag is touched, and only to set it
        // true, so it never goes back to false. For example, folder A/B created by an application
        // starts false, turns true when a desktop in A/B follows, and stays true after later
        // applications. Recursion to the parent runs in both branches, so a desktop flag reaches
        // every ancestor.
        if (folderResourceSet.containsKey(folderPath.toString()))
        {
            if ( hasDesktop )
            {
                Resource resource = (Resource)folderResourceSet.get(folderPath.toString());
                resource.setAttribute("Citrix.MPS.FolderHasDesktop", new Boolean(hasDesktop));
            }
        }
        else
        {
            Resource resource = new ResourceImpl();

            resource.setAttribute("Citrix.ResourceType", "Citrix.Folder");

            // The folder Id is the full path string, the same string used as the map key, so Ids
            // match the deduplication.
            resource.setAttribute("Citrix.Id",
                                         "Citrix.Folder." + folderPath.toString());

            // The display path is the parent path and the display name is the last component, so a
            // folder appears inside its parent.
            resource.setAttribute("Citrix.DisplayPath", folderPath.getParentPath());


            resource.setAttribute("Citrix.DisplayName", folderPath.getName());
            // Every folder gets the same kind of display icon, an Icon4Bpp of size 32 built from
            // an empty byte array.
            resource.setAttribute("Citrix.DisplayIcon",
                                         new Icon4Bpp(new byte[0],
                                                      32));

            resource.setAttribute("Citrix.NameOfSource", source.getName());

            resource.setAttribute("Citrix.MPS.FolderHasDesktop" , new Boolean(hasDesktop));

            // Registering the folder before recursing means a later record with the same or a
            // deeper path finds it and adds no second folder resource.
            folderResourceSet.put(folderPath.toString(), resource);

            resources.add(resource);
        }


        // add all parent folders in case they aren't already in the set
        populateFolders(folderResourceSet, resources, folderPath.getParent(), hasDesktop);
    }

    /**
     * Maps the window type string: pixels uses width and height, percent uses the percentage, and
     * fullscreen and seamless need no numbers. Null or any other string leaves the attribute
     * unset.
     */
    private void addDisplaySizeAttribute(App ma,
                                                Resource resource)
    {
        String displaySizeString;
        AppDisplaySize displaySize = null;
        displaySizeString = ma.getWindowType();
        if (displaySizeString != null)
        {
            if (displaySizeString.equals("pixels"))
                displaySize = AppDisplaySize.fromPixels(ma.getWindowWidth(), ma.getWindowHeight());
            else if (displaySizeString.equals("percent"))
                displaySize = AppDisplaySize.fromPercentage(ma.getWindowPercentage());
            else if (displaySizeString.equals("fullscreen"))
                displaySize = AppDisplaySize.fromFullScreen();
            else if (displaySizeString.equals("seamless"))
                displaySize = AppDisplaySize.fromSeamless();
        }

        if (displaySize != null)
            resource.setAttribute("Citrix.MPS.AppDisplaySize", displaySize);
    }

    /**
     * Maps the numeric depth code 1, 2, 4 or 8 to 16 colours, 256 colours, high colour and true
     * colour; for example, 4 yields COLOR_HIGH, while 0 or 3 sets no attribute.
     */
    private void addColorDepthAttribute(App ma,
                                               Resource resource)
    {
        ColorDepth depth = null;
        switch (ma.getColorDepth())
        {
            case 1:
                depth = ColorDepth.COLOR_16;
                break;
            case 2:
                depth = ColorDepth.COLOR_256;
                break;
            case 4:
                depth = ColorDepth.COLOR_HIGH;
                break;
            case 8:
                depth = ColorDepth.COLOR_TRUE;
                break;
            default:
                break;
        }
        if (depth != null)
            resource.setAttribute("Citrix.MPS.ColorDepth", depth);
    }

    /**
     * Copies each name, value and target triplet into a ClientCookie in the same order. A null
     * array sets nothing, and an empty array sets an empty cookie array.
     */
    private void addCookies(App ma,
                                   Resource resource)
    {
        // create Citrix.MPS.Cookies attribute
        NameValueTargetTriplet[] cookies = ma.getClientCookies();
        if (cookies == null) return;

        ClientCookie[] newCookies = new ClientCookie[cookies.length];
        for (int i = 0; i < cookies.length; i++)
            newCookies[i] = new ClientCookie(cookies[i].getName(),
                                             cookies[i].getValue(),
                                             cookies[i].getTarget());
        resource.setAttribute("Citrix.MPS.Cookies", newCookies);
    }

    /**
     * Any non-null sound type other than basic stores AudioQuality.OFF; basic or null leaves the
     * attribute unset, so no other quality value is produced here.
     */
    private void addAudioQualityAttribute(App ma,
                                                 Resource resource)
    {
        String audioQualityString = ma.getSoundType();
        AudioQuality quality = null;
        if (audioQualityString != null &&
            !audioQualityString.equals("basic"))
        {
            quality = AudioQuality.OFF;
        }

        if (quality != null)
        {
            resource.setAttribute("Citrix.MPS.AudioQuality",
                                         AudioQuality.OFF);
        }
    }

    /**
     * Maps the exact strings basic and rc5-login, rc5-40, rc5-56 and rc5-128 to EncryptionLevel
     * constants; matching is case-sensitive, and null or any other string sets no attribute.
     */
    private void addEncryptionAttribute(App ma,
                                               Resource resource)
    {
        String encryptionLevelString = ma.getEncryptionLevel();
        EncryptionLevel level = null;
        if (encryptionLevelString != null)
        {
            if (encryptionLevelString.equals("basic"))
                level = EncryptionLevel.BASIC;
            else if (encryptionLevelString.equals("rc5-login"))
                level = EncryptionLevel.RC5_LOGIN;
            else if (encryptionLevelString.equals("rc5-40"))
                level = EncryptionLevel.RC5_40;
            else if (encryptionLevelString.equals("rc5-56"))
                level = EncryptionLevel.RC5_56;
            else if (encryptionLevelString.equals("rc5-128"))
                level = EncryptionLevel.RC5_128;
        }
        if (level != null)
            resource.setAttribute("Citrix.MPS.Encryption", level);
    }

    /**
     * A null file-type array sets nothing; otherwise every FileType is stored as is.
     */
    private void addFileTypeAttributes(App ma,
                                              Resource resource)
    {
        // create Citrix.MPS.PlaysFileType, Citrix.MPS.PlaysFileExtension
        // and Citrix.MPS.PlaysMIMEType attributes

        FileType[] fileTypes = ma.getFileTypes();
        if (fileTypes == null) return;

        resource.setAttributeValues("Citrix.MPS.PlaysFileType", fileTypes);

        // MIME types and extensions from all file types are flattened into two lists in order,
        // without removing duplicates.
        ArrayList mimeTypes = new ArrayList();
        ArrayList fileExts = new ArrayList();

        for (int i = 0; i < fileTypes.length; i++)
        {
            String[] mtypes = fileTypes[i].getSupportedMIMETypes();
            if (mtypes != null)
                for (int j = 0; j < mtypes.length; j++)
                    mimeTypes.add(mtypes[j]);
            String[] exts = fileTypes[i].getSupportedExtensions();
            if (exts != null)
                for (int j = 0; j < exts.length; j++)
                    fileExts.add(exts[j].toUpperCase());
        }

        // Each derived attribute is set only when at least one value was collected, so file types
        // with no extensions leave the extension attribute absent rather than empty.
        if (fileExts.size() > 0)
            resource.setAttributeValues("Citrix.MPS.PlaysFileExtension",
                                               fileExts.toArray());
        if (mimeTypes.size() > 0)
            resource.setAttributeValues("Citrix.MPS.PlaysMIMEType",
                                               mimeTypes.toArray());
    }

    /**
     * Construct a session control resource for the current sessions of this source.
     */
    public Resource buildSessionControlResource()
        throws SourceIOException
    {
        // One such resource per source: its Id is the prefix plus the source name, and no App
        // record is involved.
        Resource resource = new ResourceImpl();
        resource.setAttribute("Citrix.ResourceType", "Citrix.MPS.CurrentSessions");
        resource.setAttribute("Citrix.Id", "Citrix.MPS.CurrentSessions." + source.getName());
        resource.setAttribute("Citrix.NameOfSource", source.getName());
        // The control behaviour receives only the source, not the resource, unlike the launch and
        // desktop-control behaviours.
        MPSSessionControlImpl sessionControl = new MPSSessionControlImpl(source);
        resource.setBehavior("Citrix.MPS.SessionControl", sessionControl);

        return resource;
    }
}
