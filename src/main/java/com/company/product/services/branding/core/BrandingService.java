/*
 * Manages product branding: short-lived image sessions where uploaded pictures are scaled and
 * staged as temp PNG files, applying those files as the live branding images, saving text and
 * color settings, and resetting everything to defaults when the license does not allow branding. A
 * session is created and stored as ephemeral data under SOURCE_BRANDING, filled slot by slot
 * through attachImageToSession, and ended by applyBranding, by a close, or by its expiry callback.
 * Each session's state object is guarded by its own lock. sessionCount tracks open sessions across
 * all of them and caps them at five. Calls that change branding publish a BrandingChangedEvent.
 */
package com.company.product.services.branding.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.call.AttachImageToSessionRequest;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.core.model.ImageAttribute;
import com.company.product.services.branding.core.model.ImageSessionState;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;
import com.company.product.utils.image.GifReader;
import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.experimental.ImprovedMultistepRescaleOp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BrandingService implements TenantLifecycleAware
{
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private BrandingServiceDefaults brandingServiceDefaults;

    /**
     * Selects the size limits used in doAttachImageToSession. TYPE_BG is stored without scaling.
     * TYPE_TENANT fits within 120x95, TYPE_LOGO within 128x40 and TYPE_FOOTER within 170x20.
     * TYPE_ICON fits within 16x16 unless it is already between 3 and 16 pixels each way.
     */
    public enum RESIZE_TYPE
    {
        TYPE_BG,
        TYPE_LOGO,
        TYPE_FOOTER,
        TYPE_TENANT,
        TYPE_ICON
    }

    /**
     * Counts open sessions. It is raised on creation and lowered once per session: when creation
     * fails, when getSessionImagesAndClose takes the images, or when doSessionCleanup runs on
     * close or expiry.
     */
    private final AtomicInteger sessionCount = new AtomicInteger(0);

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception
    {
        // Registers this bean's @EventListener methods with the alerter once, on master tenant
        // startup, so the license events handled below reach it.
        if (request.isMasterTenant() && request.isStartup())
        {
            alerter.addListenersForInstance(this);
        }
    }

    /**
     * starts image processing session that will hold up to 5 images at a time aka bg, tenant logo, product logo, footer logo, bookmark icon.
     *
     * @return - new session uuid
     * @throws BrandingServiceException
     */
    public String createImageProcessingSession() throws BrandingServiceException
    {
        try
        {
            // The count is raised before the limit check. A sixth concurrent request sees 6 and
            // throws, and the catch below lowers the count back to 5.
            int currentCount = sessionCount.incrementAndGet();

            if (currentCount > 5)
            {
                throw new BrandingServiceException(Lang.get("services.branding.session.limit.reached"));
            }

            String sessionUuid = UUID.randomUUID().toString();

            ImageSessionState sessionState = new ImageSessionState(sessionUuid);

            int timeout = 1;

            alerter.l7info("services.branding.session.created", sessionUuid, 1);

            // Stored under SOURCE_BRANDING and keyed by the UUID. When the entry expires, the
            // callback deletes its files and lowers the count, so an abandoned session does not
            // keep holding a slot.
            ephemeralDataService.store(
                    BrandingServiceDefaults.SOURCE_BRANDING,
                    sessionUuid,
                    sessionState,
                    1,
                    input ->
                    {
                        alerter.l7info("services.branding.session.timeout", sessionUuid, 1);

                        doSessionCleanup(sessionState);
                    }
            );

            return sessionUuid;
        }
        catch (Throwable t)
        {
            // Undoes the increment for any failure, including the limit error above, so a failed
            // attempt never uses up a slot.
            sessionCount.decrementAndGet();

            throw new BrandingServiceException(t);
        }
    }

    /**
     * closes image processing session and removes all temp files if any
     *
     * @throws BrandingServiceException
     */
    public void closeImageProcessingSession(String sessionUuid) throws BrandingServiceException
    {
        try
        {
            ImageSessionState sessionState = (ImageSessionState) ephemeralDataService.reclaim(BrandingServiceDefaults.SOURCE_BRANDING, sessionUuid);

            // A null result means no session with that UUID is stored, and the call returns
            // without doing anything.
            if (sessionState == null) return;

            alerter.l7info("services.branding.session.close", sessionUuid);

            doSessionCleanup(sessionState);
        }
        catch (Throwable t)
        {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * closes image processing session and pushes out all tentative images to apply or discard them
     *
     * @throws BrandingServiceException
     */
    public File[] getSessionImagesAndClose(String sessionUuid) throws BrandingServiceException
    {
        try
        {
            ImageSessionState sessionState = (ImageSessionState) ephemeralDataService.reclaim(BrandingServiceDefaults.SOURCE_BRANDING, sessionUuid);

            if (sessionState == null) return null;

            // The count is lowered here directly because doSessionCleanup is not called. The files
            // stay on disk for the caller, since applyBranding moves them into place.
            synchronized (sessionState.getLOCK())
            {
                sessionCount.decrementAndGet();

                File[] images = sessionState.getAllImages();

                sessionState.reset(); // keep all temp image files on drive!

                return images;
            }
        }
        catch (Throwable t)
        {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Returns state copy that is safe to lose or modify
     */
    public ImageSessionState getStateAndProlong(String sessionUuid)
            throws BrandingServiceException
    {
        try
        {
            // getAndProlong also extends the session's lifetime, so reading the state keeps an
            // active session from expiring.
            ImageSessionState state = (ImageSessionState) ephemeralDataService.getAndProlong(BrandingServiceDefaults.SOURCE_BRANDING, sessionUuid);

            if (state == null)
            {
                return null;
            }

            synchronized (state.getLOCK())
            {
                // The copy is made under the lock, so it never mixes fields from an attach that is
                // writing at the same time.
                return new ImageSessionState(state); // return copy to record properties immutable
            }
        }
        catch (Throwable t)
        {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Reads each file path in the map and reports its byte size, height and width under the same
     * key. Any failure is logged and ends the loop, so entries after the failing file are absent
     * from the returned map.
     */
    public Map<String, ImageAttribute> getImageProperties(Map<String, String> paths)
    {
        Map<String, ImageAttribute> map = new HashMap<>();

        try
        {
            for (String type : paths.keySet())
            {
                File temp = new File(paths.get(type));

                BufferedImage sImage = readImageFromFile(temp);

                map.put(type, new ImageAttribute(Files.size(temp.toPath()), sImage.getHeight(), sImage.getWidth()));
            }
        }
        catch (Throwable t)
        {
            alerter.error(t);
        }

        return map;
    }

    public void attachImageToSession(final AttachImageToSessionRequest request) throws BrandingServiceException
    {
        try
        {
            // Async requests run on the task executor and report through request.success or
            // request.failure, so their errors do not reach this caller. Sync requests throw
            // BrandingServiceException directly.
            if (request.isAsync())
            {
                taskExecutorService.queue(Lang.get("services.branding.task.attach.image.name"), BasicAccountInfo.create(),
                        factory ->
                        {
                            try
                            {
                                doAttachImageToSession(request);

                                request.success();
                            }
                            catch (Throwable t)
                            {
                                request.failure(t);
                            }
                        });
            }
            else
            {
                doAttachImageToSession(request);
            }
        }
        catch (Throwable t)
        {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Saves common branding configuration on system settings table
     *
     * @param brandingInfo
     * @throws BrandingServiceException
     */
    public void saveBrandingConfiguration(BrandingInfo brandingInfo) throws BrandingServiceException
    {
        try
        {
            // setValues takes setting names and values in alternating order. Image paths are not
            // part of this call; they change only through applyBranding or resetBrandingSettings.
            settingsService.setValues(
                    "branding.product.title", brandingInfo.getProductTitle(),
                    "branding.company.title", brandingInfo.getCompanyTitle(),
                    "branding.website.url", brandingInfo.getWebsiteUrl(),
                    "branding.contact.email", brandingInfo.getContactEmail(),
                    "branding.support.email", brandingInfo.getSupportEmail(),
                    "branding.contact.phone", brandingInfo.getContactPhone(),
                    "branding.header.footer.color", brandingInfo.getHeaderFooterColor(),
                    "branding.header.footer.opacity", brandingInfo.getHeaderFooterOpacity(),
                    "branding.main.body.color", brandingInfo.getMainBodyColor(),
                    "branding.main.body.opacity", brandingInfo.getMainBodyOpacity(),
                    "branding.navigation.bg.color", brandingInfo.getNavBgColor(),
                    "branding.navigation.active.item.bg.color", brandingInfo.getNavActiveItemBgColor(),
                    "branding.navigation.active.item.color", brandingInfo.getNavActiveItemColor(),
                    "branding.navigation.active.accent.bg.color", brandingInfo.getNavActiveAccentBgColor(),
                    "branding.navigation.item.color", brandingInfo.getNavItemColor()
            );

            // Published after the settings are written, so listeners see the new values.
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());
        }
        catch (Throwable t)
        {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Moves a finished session's five staged images into userdata/branding, points the image
     * settings at them, and deletes image files that the settings no longer reference.
     */
    public void applyBranding(String sessionUuid) throws BrandingServiceException
    {
        try
        {
            // Ends the session and takes its files. A missing session, or any image count other
            // than five, makes the method return without further changes.
            File[] images = getSessionImagesAndClose(sessionUuid);

            if (images == null || images.length != 5) return;

            List<String> values = new ArrayList<>(8);

            // Read before any move, so files that are replaced below can still be found and
            // deleted afterwards.
            List<String> oldFilePaths = settingsService.getValues(
                    "branding.bg.path",
                    "branding.logo.path",
                    "branding.footer.logo.path",
                    "branding.tenant.logo.path",
                    "branding.bookmark.icon.path");

            // Array order matches the setting order: slot 0 background, 1 logo, 2 footer logo, 3
            // tenant logo, 4 bookmark icon. Empty or unreadable slots add nothing, so those
            // settings keep their old path.
            moveImageFile(images[0], values, "branding.bg.path");
            moveImageFile(images[1], values, "branding.logo.path");
            moveImageFile(images[2], values, "branding.footer.logo.path");
            moveImageFile(images[3], values, "branding.tenant.logo.path");
            moveImageFile(images[4], values, "branding.bookmark.icon.path");

            // values holds name/value pairs only for the images that were moved; when none were
            // moved, an empty array is passed.
            settingsService.setValues(values.toArray(new String[0]));

            // cleanup

            List<String> currentFilePaths = settingsService.getValues(
                    "branding.bg.path",
                    "branding.logo.path",
                    "branding.footer.logo.path",
                    "branding.tenant.logo.path",
                    "branding.bookmark.icon.path");

            // Both lists follow the same five-setting order, so index i compares the same setting.
            // Example: a background path that was "userdata/branding/a.png" and is now
            // "userdata/branding/b.png" deletes a.png. An unchanged path or a null old path
            // deletes nothing.
            for (int i = 0; i < oldFilePaths.size(); i++) // iterate, not foreach
            {
                String oldPath = oldFilePaths.get(i);

                String currentPath = currentFilePaths.get(i);

                if (oldPath != null && !oldPath.equals(currentPath))
                {
                    FileUtils.deleteQuietly(new File(oldPath));
                }
            }

            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());
        }
        catch (Throwable t)
        {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Reads a branding image so it can be served. The canonical form resolves ".." segments and
     * links before the prefix check, so only files inside userdata/branding are read and any other
     * path raises IOException.
     */
    public byte[] getImageByPath(String path) throws IOException
    {
        // Only a leading "/c" is replaced. "/c/branding/logo.png"
        // becomes "userdata/branding/logo.png", resolved against the working directory.
        String newPath = path.startsWith("/c") ? "userdata" + path.substring(2) : path;

        File baseFolder = FileUtils.getFile("userdata", "branding").getCanonicalFile();

        File file = new File(newPath).getCanonicalFile();

        if (!file.toPath().startsWith(baseFolder.toPath()))
        {
            throw new IOException("Path is outside of the branding folder: " + path);
        }

        return FileUtils.readFileToByteArray(file);
    }

    /**
     * Moves a readable staged image into userdata/branding under its own name. It then records the
     * setting name followed by the new relative path. A null or unreadable file is skipped.
     */
    private void moveImageFile(File image, List<String> values, String settingName) throws IOException
    {
        if (image != null && image.canRead())
        {
            File targetFile = FileUtils.getFile("userdata", "branding", image.getName());

            FileUtils.moveFile(image, targetFile);

            values.add(settingName);
            values.add(targetFile.getPath());
        }
    }

    /**
     * Called internally to release session resources.
     *
     * @param sessionState
     */
    private void doSessionCleanup(ImageSessionState sessionState)
    {
        // Holding the state lock means cleanup cannot interleave with an attach that is finishing
        // its write. It deletes each staged file and then clears the state.
        synchronized (sessionState.getLOCK())
        {
            sessionCount.decrementAndGet();

            for (File f : sessionState.getAllImages())
            {
                FileUtils.deleteQuietly(f);
            }

            sessionState.reset();
        }
    }

    /**
     * Reads the uploaded file, scales it for its slot type, writes it as a PNG to the temp folder
     * and puts it in the session's bucket, deleting any earlier image in that bucket. The
     * PROCESSING_IMAGE state acts as a busy mark that allows one attach at a time per session.
     */
    private void doAttachImageToSession(final AttachImageToSessionRequest request)
            throws BrandingServiceException
    {
        ImageSessionState state = null;

        // True only after this call has set the busy mark, so the catch block never clears a mark
        // that a concurrent attach set.
        boolean ownsBusyMark = false;

        try
        {
            state = (ImageSessionState) ephemeralDataService.getAndProlong(BrandingServiceDefaults.SOURCE_BRANDING, request.getSessionUuid());

            if (state == null)
            {
                throw new MultitenancyServiceException(Lang.get("services.branding.no.session", request.getSessionUuid()));
            }
            // The check and the set happen under one lock, so two attaches cannot both pass the
            // busy check.
            synchronized (state.getLOCK())
            {
                if (ImageSessionState.SESSION_STATE.PROCESSING_IMAGE.equals(state.getState()))
                {
                    throw new MultitenancyServiceException(Lang.get("services.branding.busy.processing"));
                }

                state.setState(ImageSessionState.SESSION_STATE.PROCESSING_IMAGE);

                ownsBusyMark = true;
            }

            // Kept so the earlier image in this slot can be deleted, but only after the new one is
            // in place.
            File oldImage = state.getImage(request.getBucketIndex());

            BufferedImage targetImage = null;

            /**
             * Size of selected image
             */
            int height = 0;

            int width = 0;

            File tempFile = request.getFile();

            BufferedImage sourceImage = readImageFromFile(tempFile);

            long size = Files.size(tempFile.toPath());

            // Backgrounds are written unscaled. height and width stay 0, so the recorded
            // attributes hold only the byte size.
            if (RESIZE_TYPE.TYPE_BG.equals(request.getResizeType()))
            {
                targetImage = sourceImage;
            }
            else
            {
                // Only the scaled types check for an unreadable image here, because they need its
                // dimensions.
                if (sourceImage == null) throw new BrandingServiceException(Lang.get("services.branding.wrong.format"));

                width = sourceImage.getWidth();

                height = sourceImage.getHeight();

                int maxWidth = RESIZE_TYPE.TYPE_TENANT.equals(request.getResizeType()) ? 120 :
                        RESIZE_TYPE.TYPE_LOGO.equals(request.getResizeType()) ? 128 :
                                RESIZE_TYPE.TYPE_FOOTER.equals(request.getResizeType()) ? 170 : 16;

                int maxHeight = RESIZE_TYPE.TYPE_TENANT.equals(request.getResizeType()) ? 95 :
                        RESIZE_TYPE.TYPE_LOGO.equals(request.getResizeType()) ? 40 :
                                RESIZE_TYPE.TYPE_FOOTER.equals(request.getResizeType()) ? 20 : 16;

                // An icon already 3 to 16 pixels on both sides is kept as it is. For example,
                // 12x10 stays 12x10, while 32x32 is scaled to 16x16.
                boolean keepOriginalImage = request.getResizeType().equals(RESIZE_TYPE.TYPE_ICON) && (width >= 3 && width <= 16) && (height >= 3 && height <= 16);

                if (keepOriginalImage)
                {
                    targetImage = sourceImage;
                }
                else
                {
                    int targetWidth;

                    int targetHeight;

                    // Fits the image inside the box while keeping its aspect ratio. For a wide
                    // image, width takes the maximum and height follows; if that height is too
                    // tall, height takes its maximum instead. With the logo box 128x40, 400x100
                    // gives 128x32, while 400x300 first gives 128x96 and is then bound by height
                    // to 53x40.
                    if (width > height)
                    {
                        targetWidth = maxWidth;

                        targetHeight = (int) (targetWidth / ((float) width / (float) height));

                        if (targetHeight > maxHeight)
                        {
                            targetHeight = maxHeight;

                            targetWidth = (int) (targetHeight * ((float) width / (float) height));
                        }
                    }
                    else
                    {
                        // Tall or square images take the full maximum height. With the tenant box,
                        // 100x200 gives a height of 95 and a width of 95 * 0.5 = 47.
                        targetHeight = maxHeight;

                        targetWidth = (int) (targetHeight * ((float) width / (float) height));
                    }

                    // keep both dimensions at least 3 pixels
                    targetWidth = Math.max(targetWidth, 3);

                    targetHeight = Math.max(targetHeight, 3);

                    ImprovedMultistepRescaleOp resampleOp =
                            new ImprovedMultistepRescaleOp(targetWidth, targetHeight);

                    resampleOp.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.Normal);

                    targetImage = resampleOp.filter(sourceImage, null);
                }
            }

            // Every slot is stored as PNG under a random UUID name, whatever the upload format, so
            // names do not clash when applyBranding moves the files into one folder.
            String targetFormat = "png";

            String targetFileName = UUID.randomUUID() + "." + targetFormat;

            File tempFolder = storageFolderService.getTempFolder();

            File imageFile = new File(tempFolder, targetFileName);

            ImageIO.write(targetImage, targetFormat, imageFile);

            // The upload is deleted only after the PNG is written. If any earlier step throws,
            // this line is never reached.
            FileUtils.deleteQuietly(tempFile);

            // The new file, path, attributes and INITIAL state are set in one locked step, which
            // clears the busy mark and any earlier error together.
            synchronized (state.getLOCK())
            {
                state
                        .setImage(request.getBucketIndex(), imageFile)
                        .setImagePath(request.getBucketIndex(), imageFile.getPath())
                        .setImageAttribute(request.getBucketIndex(), size, height, width)
                        .setLastError(null)
                        .setState(ImageSessionState.SESSION_STATE.INITIAL);
            }

            // Deleted after the state points at the new file, so the slot never refers to a
            // deleted file. deleteQuietly accepts null when the slot was empty.
            FileUtils.deleteQuietly(oldImage);
        }
        catch (Throwable t)
        {
            // State is null when the session was not found, and the busy mark belongs to another
            // call when the session was busy. Otherwise the busy mark is cleared and
            // the error message kept, so a caller can read it through getStateAndProlong.
            if (state != null && ownsBusyMark)
            {
                synchronized (state.getLOCK())
                {
                    state.setState(ImageSessionState.SESSION_STATE.INITIAL)
                            .setLastError(Utils.getDescription(t));
                }
            }

            throw new BrandingServiceException(t);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event)
    {
        // Only the master tenant's license decides; events for other tenants are ignored.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) return;

        // When the newly installed license does not grant branding, custom branding falls back to
        // the defaults.
        if (!licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, false))
        {
            resetBrandingSettings();
        }
    }

    @EventListener
    private void onLicenseLoaded(LicenseLoadedEvent event)
    {
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) return;

        // Same check as on install, so a license loaded without branding rights also resets custom
        // branding.
        if (!licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_USE_BRANDING, false))
        {
            resetBrandingSettings();
        }
    }

    /**
     * Restores default texts, colors and image paths, then copies the default files again. Errors
     * are logged, not thrown.
     */
    public void resetBrandingSettings()
    {
        try
        {
            // Texts become null, colors are "r,g,b" strings and opacities are fractions between 0
            // and 1.
            settingsService.setValues(
                    "branding.product.title", null,
                    "branding.company.title", null,
                    "branding.website.url", null,
                    "branding.contact.email", null,
                    "branding.support.email", null,
                    "branding.contact.phone", null,
                    "branding.bg.path", "userdata/branding/background.jpg",
                    "branding.logo.path", "userdata/branding/logo.png",
                    "branding.footer.logo.path", "userdata/branding/footer-logo.png",
                    "branding.tenant.logo.path", "userdata/branding/tenant-logo.png",
                    "branding.bookmark.icon.path", "userdata/branding/favicon.png",
                    "branding.header.footer.color", "17,17,17",
                    "branding.header.footer.opacity", "0.4",
                    "branding.main.body.color", "103,103,103",
                    "branding.main.body.opacity", "0.95",
                    "branding.navigation.bg.color", "0,29,64",
                    "branding.navigation.active.item.bg.color", "57,51,102",
                    "branding.navigation.active.item.color", "255,255,255",
                    "branding.navigation.active.accent.bg.color", "0,114,250",
                    "branding.navigation.item.color", "99,132,169"
            );
            // FileUtils.copyFile overwrites existing files, so each default image is copied fresh
            // into the branding folder.
            brandingServiceDefaults.initializeDefaultFiles();
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new BrandingChangedEvent());
        }
        catch (Throwable e)
        {
            alerter.error(e);
        }
    }

    /**
     * Picks the first ImageIO reader for the stream's detected format and reads image 0. GIF input
     * is read with GifReader instead, after the standard reader is disposed. Both streams are
     * closed on return or error.
     */
    private BufferedImage readImageFromFile(File sourceFile) throws IOException, BrandingServiceException
    {
        try (FileInputStream fileStream = new FileInputStream(sourceFile);
             ImageInputStream stream = ImageIO.createImageInputStream(fileStream))
        {
            BufferedImage image;

            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);

            // No reader means the content is not a recognised image format.
            if (!readers.hasNext())
            {
                throw new BrandingServiceException(Lang.get("services.branding.cannot.find.image"));
            }
            ImageReader mainReader = readers.next();

            if ("gif".equalsIgnoreCase(mainReader.getFormatName()))
            {
                mainReader.dispose();
                GifReader reader = new GifReader(null);

                reader.setInput(stream);

                int numImages = reader.getNumImages(true);

                // A GIF that reports no images is rejected rather than read.
                if (numImages <= 0)
                {
                    throw new BrandingServiceException(Lang.get("services.branding.cannot.find.gif.image"));
                }
                // Only the first frame of an animated GIF is used.
                image = reader.read(0);
            }
            else
            {
                mainReader.setInput(stream);

                image = mainReader.read(0);
            }
            return image;
        }
    }
}
