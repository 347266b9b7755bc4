/*
 * Exercises the 3D engine against the data pack that DataPack.install puts in place. The tests
 * decrypt and unarchive a model into groups, load a texture pack into TextureManager, refuse a
 * model file with one changed byte, move the camera to a selected group's best view, load a pack
 * that was decompressed beforehand, and check two GLKMath routines. entry() copies a zip entry
 * from the main expansion file into the content folder, and loadObject chains WOLCrypt,
 * BinaryPropertyListParser and WOLUnarchiver, the same path the rendering test takes inside
 * onSurfaceCreated. TextureManager is a shared singleton, so texturesMap can keep textures from an
 * earlier test.
 */
package com.zenlevio.imuscle.wolengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Looper;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.zenlevio.imuscle.DataPack;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListParser;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.WOLClasses.LZ4Lib;
import com.zenlevio.imuscle.wolengine.WOLClasses.ModelRenderScene;
import com.zenlevio.imuscle.wolengine.WOLClasses.RenderScene;
import com.zenlevio.imuscle.wolengine.WOLClasses.TextureManager;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLCrypt;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLGLSurfaceView;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLGroup;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLModel;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLObject;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLTexture;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLUnarchiver;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WOLModelTest {

    // the groups of the placeholder model (stubs/pack/3d4m/data01.3d4m)
    private static final List<String> MUSCLES = Arrays.asList("Trapezius", "Anterior Deltoid", "Lateral Deltoid",
            "Pectoralis Major", "Biceps Brachii", "Brachialis", "Triceps Brachii", "Forearm Flexors", "Latissimus Dorsi",
            "Rhomboids", "Erector Spinae", "Rectus Abdominis", "Obliques", "Gluteus Maximus", "Quadriceps", "Hamstrings",
            "Gastrocnemius");

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        this.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before each test so that entry() finds the expansion file.
        DataPack.install(this.mActivity);
    }

    // copies an entry of the expansion file to the content folder, as ModelFragment's loader does
    private String entry(String name) throws Exception {
        File file = new File(Utils.getContentPath(this.mActivity), name);
        file.getParentFile().mkdirs();
        // Main version 19 must match the file the install provides; REPLACE_EXISTING lets several
        // tests copy the same entry.
        try (InputStream is = APKExpansionSupport.getAPKExpansionZipFile(this.mActivity, 19, 0).getInputStream(name)) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    private WOLObject loadObject(Context context, String name) throws Exception {
        byte[] plist = WOLCrypt.decryptFileForPath(context, entry(name), false);
        // The decrypted bytes are a binary plist, and its root dictionary unarchives to the
        // model's WOLObject.
        return (WOLObject) new WOLUnarchiver().extractObject((NSDictionary) BinaryPropertyListParser.parse(plist));
    }

    @Test
    public void modelFileGivesGroupsNamedAfterMuscles() throws Exception {
        WOLObject object = loadObject(this.mActivity, "3d4m/data01.3d4m");

        List<String> names = new ArrayList<>();
        // Collects the group names in archive order, so the assertion checks the order as well as
        // the names.
        for (int i = 0; i < object.getGroups().count(); i++) {
            names.add(((WOLGroup) object.getGroups().objectAtIndex(i)).name);
        }
        assertEquals(MUSCLES, names);
    }

    @Test
    public void texturePackGivesItsTextures() throws Exception {
        TextureManager.getInstance().loadTexturesFromPackWithPath(entry("tex/data1.0"), false);

        WOLTexture texture = TextureManager.getInstance().texturesMap.get("muscles");
        assertEquals(GLES20.GL_TEXTURE_2D, texture.mTarget);
        // The muscles texture is 2 pixels wide and 1 high.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(texture.mWidth, texture.mHeight));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        File file = new File(entry("3d4m/data01.3d4m"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping the lowest bit of the last byte alters the encrypted data; the file is
        // rewritten in place, so decryption reads the altered copy.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);

        // WOLCrypt leaves the decrypted buffer null; ModelFragment turns this into its loading error
        assertThrows(NullPointerException.class, () -> WOLCrypt.decryptFileForPath(this.mActivity, file.getPath(), false));
    }

    @Test
    public void selectedMuscleIsShownFromItsBestView() throws Exception {
        final ModelRenderScene scene = new ModelRenderScene(this.mActivity);
        // Has one object slot, filled only once the GL surface exists.
        final WOLModel model = new WOLModel(1);
        // A one-element array lets the anonymous listener change the flag the test reads
        // afterwards.
        final boolean[] animationEnded = {false};
        scene.setRenderSceneListener(new RenderScene.RenderSceneListener() {
            public void onSurfaceCreated() {
                try {
                    // Loading here, inside onSurfaceCreated, means the model is set only once the
                    // scene has a surface.
                    model.objects[0] = loadObject(mActivity, "3d4m/data01.3d4m");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                scene.setWolModel(model);
            }
            public void onModelInteraction() {
            }
            public void onAnimationStart() {
                animationEnded[0] = false;
            }
            public void onAnimationEnd() {
                animationEnded[0] = true;
            }
            public void onGroupWillSelect() {
            }
            // as ModelFragment's listener
            public void onGroupSelected(WOLGroup group) {
                scene.animateToMatrix(group.bestViewMatrix4);
            }
        });
        WOLGLSurfaceView view = new WOLGLSurfaceView(this.mActivity);
        view.setRenderer(scene);
        this.mActivity.setContentView(view);
        // Idling the looper lets the view attach and the surface be created before a group is
        // selected.
        shadowOf(Looper.getMainLooper()).idle();

        // Matches "Biceps Brachii" despite the lower case.
        scene.selectGroupWithName("biceps brachii");
        // One second of looper time lets the camera animation run to its end, which sets
        // animationEnded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Index 4 in MUSCLES is Biceps Brachii.
        WOLGroup biceps = (WOLGroup) model.objects[0].getGroups().objectAtIndex(4);
        assertTrue(animationEnded[0]);
        float[] center = scene.translate3DpointTo2D(biceps.centerVector3);
        // At the best view, the group's centre projects to the middle of the view, within one
        // pixel.
        assertEquals(view.getWidth() / 2f, center[0], 1f);
        assertEquals(view.getHeight() / 2f, center[1], 1f);
        // the part's rectangle spans its sampled points (one corner for these 4-vertex groups); drawn with a 25 degree view
        Point middle = scene.centerOfSelectedPart();
        assertEquals(new Rect(middle.x, middle.y, middle.x, middle.y), scene.rectOfSelectedPart());
        // A point on the group's bounds: x from boundsMatrix3[0], with y and z taken from the
        // centre.
        float[] side = {biceps.boundsMatrix3[0], biceps.centerVector3[1], biceps.centerVector3[2]};
        // Rebuilds the scene's projection (25 degrees, the view's aspect, near 1, far 300) and
        // applies the best view matrix, so the scene's own projection of the side point must land
        // within a pixel of this one.
        float[] projection = GLKMath.GLKMatrix4MakePerspective((float) Math.toRadians(25), (float) view.getWidth() / view.getHeight(), 1, 300);
        float[] expected = RenderScene.translate3DpointTo2DforMVPMatrixAndViewport(side,
                GLKMath.GLKMatrix4Multiply(projection, biceps.bestViewMatrix4), scene.viewportMatrix());
        assertArrayEquals(expected, scene.translate3DpointTo2D(side), 1f);
    }

    @Test
    public void uncompressedPackFromAFileGivesItsTextures() throws Exception {
        // the pack as a plain binary plist: "bplist00" and the LZ4 block after the 12-byte header, decompressed
        byte[] pack = Files.readAllBytes(new File(entry("tex/data1.0")).toPath());
        // Reads the decompressed length from the 4 bytes at offset 8.
        int length = WOLUtils.byteArrayToInt(pack, 8);
        ByteBuffer lz4 = ByteBuffer.allocateDirect(pack.length).put(pack, 12, pack.length - 12);
        // The buffer holds the 8 header bytes plus the body; after the put its position is 8, so
        // slice() starts right after the header and decompression writes the body there.
        ByteBuffer plist = ByteBuffer.allocateDirect(8 + length).put("bplist00".getBytes());
        LZ4Lib.LZ4decompressFast(lz4, plist.slice(), length);
        byte[] bytes = new byte[8 + length];
        // Rewinds to copy the header and the body together into bytes.
        plist.position(0);
        plist.get(bytes);
        File file = new File(this.mActivity.getCacheDir(), "data1.plist");
        Files.write(file.toPath(), bytes);
        // Emptying the map means the later lookup can only find textures loaded from this file.
        TextureManager.getInstance().texturesMap.clear();

        TextureManager.getInstance().loadTexturesFromPackWithPath(file.getPath(), false);

        assertEquals(2, TextureManager.getInstance().texturesMap.get("muscles").mWidth);
    }

    @Test
    public void matrixInverseAndHalfTurnQuaternionsAreRight() {
        // a quarter turn about z with scales 2, 3 and 4
        float[] inverse = GLKMath.GLKMatrix3Invert(new float[]{0, 2, 0, -3, 0, 0, 0, 0, 4}, false);
        // Each nonzero entry is inverted and moved to its transposed place: -3 becomes -1/3 at
        // index 1, 2 becomes 0.5 at index 3, and 4 stays at index 8 as 0.25.
        assertArrayEquals(new float[]{0, -1 / 3f, 0, 0.5f, 0, 0, 0, 0, 0.25f}, inverse, 1e-6f);

        // half turns about (1/2, 1/2, 1/2) with one component made sqrt(1/2): trace -1, one for each non-trace branch
        for (int axis = 0; axis < 3; axis++) {
            float[] n = {0.5f, 0.5f, 0.5f};
            // The axis keeps unit length: 0.5 + 0.25 + 0.25 = 1.
            n[axis] = (float) Math.sqrt(0.5);
            float[] m = new float[16];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // Fills the upper 3x3 of 2nnᵀ - I: off-diagonals are 2·n_i·n_j, and the
                    // diagonal is 2·0.5 - 1 = 0 on the chosen axis and 2·0.25 - 1 = -0.5
                    // elsewhere, so the trace is -1.
                    m[i * 4 + j] = i != j ? 2 * n[i] * n[j] : i == axis ? 0 : -0.5f;
                }
            }
            m[15] = 1;
            // Turning the matrix into a quaternion and back must give m again, within 1e-6.
            assertArrayEquals(m, GLKMath.GLKMatrix4MakeWithQuaternion(GLKMath.GLKQuaternionFromMatrix(m)), 1e-6f);
        }
    }
}
