/*
 * Runs a single-car time trial on a heightmap track with Bullet vehicle physics, driven either
 * from the keyboard or by a Controller that gets sensor readings each frame. simpleInitApp builds
 * the terrain from three track images and reads start, finish and checkpoint markers from the
 * control image. It then places the car and sets up the on-screen readouts. Each lap frame,
 * simpleUpdate calls updateGui, which tests line crossings, writes replay rows and casts terrain
 * rays, and hands the resulting VehicleProperties to the controller before applying its steering,
 * brake and throttle. The collision callback and handleDriftStats feed impact and drift records,
 * and a replayStartTime of 0 is the shared sign that no lap is running.
 */
package car;

import com.jme3.app.SimpleApplication;
import com.jme3.bounding.BoundingBox;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.PhysicsCollisionEvent;
import com.jme3.bullet.collision.PhysicsCollisionListener;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.bullet.control.VehicleControl;
import com.jme3.bullet.objects.VehicleWheel;
import com.jme3.bullet.util.CollisionShapeFactory;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.effect.ParticleEmitter;
import com.jme3.effect.ParticleMesh;
import com.jme3.font.BitmapText;
import com.jme3.input.ChaseCamera;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Line;
import com.jme3.shadow.BasicShadowRenderer;
import com.jme3.terrain.geomipmap.TerrainLodControl;
import com.jme3.terrain.geomipmap.TerrainQuad;
import com.jme3.terrain.heightmap.ImageBasedHeightMap;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import control.Controller;
import control.FrameControl;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Registers itself as both key listener (setupKeys) and physics collision listener
 * (simpleInitApp), so key events, collision callbacks and frame updates all read and write the
 * same fields below.
 */
public class RaceCar extends SimpleApplication
        implements ActionListener, PhysicsCollisionListener {

    private BulletAppState bulletAppState;
    /**
     * Physics body of the car; its wheels are indexed in the order buildPlayer adds them: 0 front
     * right, 1 front left, 2 back right, 3 back left.
     */
    private VehicleControl player;
    private VehicleWheel fr, fl, br, bl;
    private Node node_fr, node_fl, node_br, node_bl;
    private float wheelRadius;
    /**
     * Current steering input; keys change it in steps of 0.5, while the controller path moves it
     * at most 0.1 per frame.
     */
    private float steeringValue = 0;
    /**
     * Each Ups press subtracts 800 and each release adds it back, so the value returns to 0 once
     * the key is let go.
     */
    private float accelerationValue = 0;
    private Node carNode;
    private ChaseCamera chaseCam;
    private TerrainQuad terrain;
    private Geometry geom;
    private int counter;
    private BitmapText frontSensor;
    /**
     * Largest collision impulse since the last lap frame; simpleUpdate hands it to the controller
     * and then resets it to 0.
     */
    private float biggestAppliedImpulse;
    private Node explosionEffect = new Node("explosionFX");
    private ParticleEmitter sparks;
    private ParticleEmitter burst;
    private ParticleEmitter shockwave;
    private ParticleEmitter debris;
    private ParticleEmitter fire;
    private ParticleEmitter smoke;
    private ParticleEmitter embers;
    private int smokecounter = 0;
    private boolean smoking = false;
    /**
     * Lap duration in ms, from replayStartTime to the frame in which the finish line is crossed.
     */
    private long laptime;
    private boolean finishedlap = false;
    /**
     * Car position at the previous drifting frame; each drifting frame adds the step from here to
     * driftDistance.
     */
    private Vector3f driftPreviousPosition;
    private long driftStartTime;
    private boolean drifting = false;
    private long driftTimeRecord;
    private float driftDistance;
    private float driftDistanceRecord;
    /**
     * Last time, in ms, that the back wheels were not both above the high skid threshold during a
     * drift; the drift only ends once this is more than 1000 ms ago.
     */
    private long nonDriftTime;
    private BitmapText frontLeftSensor;
    private BitmapText frontRightSensor;
    private BitmapText linearVelocitySensor;
    private BitmapText wheelSkidInfoSensor;
    private BitmapText lateralGForceSensor;
    private BitmapText position;
    private BitmapText distanceToFinish;
    private BitmapText laptimerSensor;
    /**
     * Both lines are in control-image pixel coordinates and are shifted by half the heightmap size
     * whenever they are compared with world positions.
     */
    private Line2D.Float finishingLine;
    private Line2D.Float checkpointLine;
    /**
     * Blue and green marker pixels as X/Z pairs in image coordinates: the car starts at mapStart
     * and faces towards mapStartOrientation.
     */
    private Vector3f mapStart;
    private Vector3f mapStartOrientation;
    private BitmapText driftInfo;
    private Controller controller;
    private File replayData;
    private BufferedWriter replayDataOut;
    /**
     * Wall-clock ms at which the current lap began, or 0 while no lap is running; simpleUpdate
     * skips all sensing and control while it is 0.
     */
    private long replayStartTime;
    /**
     * Minimum gap in ms between two replay rows.
     */
    private long replayTimeGranularity = 15;
    private long replayPreviousWrite;
    private String trackName;
    private String userName;
    
    /**
     * When true, the keyboard drives, the lap starts on the first Ups key event and no score is
     * uploaded; when false, the controller drives and the lap starts by itself after the
     * countdown.
     */
    private boolean manualcontrol = false;
    /**
     * Set when the car crosses the checkpoint line; the finish line only counts after this, so
     * leaving the start across the finish line does not end the lap.
     */
    private boolean doneCheckPoint = false;
    
    /**
     * Countdown in ms before an automatic lap starts; startTimer holds when the countdown began,
     * or 0 if it has not begun.
     */
    private long startTimerEnd = 3000;
    private long startTimer = 0;
    
    /**
     * Sum of the applied impulse of every collision event the physics space reports; Reset sets it
     * back to 0 and the readout shows it as the collision sum.
     */
    private double collisionCounter = 0;
    private BitmapText collisions;
    
    /**
     * Highest forward speed seen, in km/h; forward speed is the negated vehicle speed, as
     * elsewhere in this class.
     */
    private double topspeed = 0;
    
    private ImageBasedHeightMap heightmap;

    /**
     * Angle between the forward sensor ray and each side ray; the controller can change it each
     * frame through FrameControl.getScanAngle.
     */
    private double scanAngle = 3.14f / 6; // 30 degrees, in radians
    
    /**
     * Debug lines for the side sensor rays and for the narrowest road-width pair; each is created
     * on first use and only gets a new mesh after that.
     */
    private Geometry leftScanLine = null;
    private Geometry rightScanLine = null;
    private Geometry roadWidthScanLineLeft = null;
    private Geometry roadWidthScanLineRight = null;
    /**
     * Car position at the end of the previous frame; together with the current position it forms
     * the segment tested against the checkpoint and finish lines.
     */
    private Vector3f previousPosition;
    private BitmapText roadwidthscan;
        
    /**
     * Stores the run settings and opens replaydata.csv in the working directory for writing, so
     * each run starts with an empty replay file.
     */
    public RaceCar(String userName, String trackName, Controller controller, boolean manualControl) {
        this.controller = controller;
        this.userName = userName;
        this.trackName = trackName;
        this.manualcontrol = manualControl;
        System.out.println("Init: username (" + userName + ") trackname (" + trackName + ") manual control (" + manualControl + ")");
        
        replayData = new File("replaydata.csv");
        // replayStartTime is still 0 here, so the first replay row is written on the first lap
        // frame.
        replayPreviousWrite = replayStartTime;
        
        if (replayData.exists()) {
            replayData.delete();
            try {
                replayData.createNewFile();
            } catch (IOException ex) {
                System.out.println("Could not create replaydata file: " + ex);
            }
        }
        
        // If opening fails, replayDataOut stays null and updateGui then writes no replay rows.
        try {
            FileWriter fstream = new FileWriter(replayData);
            replayDataOut = new BufferedWriter(fstream);
        } catch (IOException ex) {
            Logger.getLogger(RaceCar.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }

    /**
     * Binds H and K to steering, U to throttle, J to brake and Return to reset, each delivered to
     * onAction with the key's pressed state.
     */
    private void setupKeys() {
        inputManager.addMapping("Lefts", new KeyTrigger(KeyInput.KEY_H));
        inputManager.addMapping("Rights", new KeyTrigger(KeyInput.KEY_K));
        inputManager.addMapping("Ups", new KeyTrigger(KeyInput.KEY_U));
        inputManager.addMapping("Downs", new KeyTrigger(KeyInput.KEY_J));
        inputManager.addMapping("Space", new KeyTrigger(KeyInput.KEY_SPACE));
        inputManager.addMapping("Reset", new KeyTrigger(KeyInput.KEY_RETURN));
        inputManager.addListener(this, "Lefts");
        inputManager.addListener(this, "Rights");
        inputManager.addListener(this, "Ups");
        inputManager.addListener(this, "Downs");
        inputManager.addListener(this, "Space");
        inputManager.addListener(this, "Reset");
    }

    /**
     * Builds the scene in a fixed order. readControlBmp must run before the start placement
     * because it sets mapStart and the finish line, and buildPlayer must run before the car is
     * placed and added to the physics space.
     */
    public void simpleInitApp() {
        /** Set up Physics */
        bulletAppState = new BulletAppState();
        stateManager.attach(bulletAppState);
        bulletAppState.getPhysicsSpace().addCollisionListener(this);
        // The shadow renderer is only added when the renderer name starts with LWJGL.
        if (settings.getRenderer().startsWith("LWJGL")) {
            BasicShadowRenderer bsr = new BasicShadowRenderer(assetManager, 512);
            bsr.setDirection(new Vector3f(-0.5f, -0.3f, -0.3f).normalizeLocal()); // light direction                
            viewPort.addProcessor(bsr);
        }
        flyCam.setMoveSpeed(10f);

        setupKeys();

        /** Set up Terrain */
        Material mat_terrain = new Material(assetManager, "Common/MatDefs/Terrain/Terrain.j3md");
        // The track name selects three images under Textures/: an alpha splat map, a control image
        // holding the markers and a height map.
        mat_terrain.setTexture("Alpha", assetManager.loadTexture("Textures/"+trackName+"alpha.png"));
        try {
            // A failed read is only logged; mapStart then stays null, and the start placement and
            // finish-line wall below are skipped.
            readControlBmp("Textures/"+trackName+"control.png");
        } catch (IOException ex) {
            System.out.println("Failed reading file assets/Textures/"+trackName+"control.png");
            Logger.getLogger(RaceCar.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        Texture grass = assetManager.loadTexture("Textures/Terrain/splat/grass.jpg");
        grass.setWrap(Texture.WrapMode.Repeat);
        mat_terrain.setTexture("Tex1", grass);
        mat_terrain.setFloat("Tex1Scale", 64f);

        Texture dirt = assetManager.loadTexture("Textures/Terrain/splat/dirt.jpg");
        dirt.setWrap(Texture.WrapMode.Repeat);
        mat_terrain.setTexture("Tex2", dirt);
        mat_terrain.setFloat("Tex2Scale", 32f);

        Texture road = assetManager.loadTexture("Textures/Terrain/splat/road.jpg");
        road.setWrap(Texture.WrapMode.Repeat);
        mat_terrain.setTexture("Tex3", road);
        mat_terrain.setFloat("Tex3Scale", 128f);

        Texture heightMapImage = assetManager.loadTexture("Textures/"+trackName+"height.png");
        heightmap = new ImageBasedHeightMap(heightMapImage.getImage());
        heightmap.load();
        
        // Patch size 65 and total size one more than the heightmap, e.g. 513 for a 512-pixel map;
        // the 0.1 Y scale below makes heights a tenth of the heightmap values.
        terrain = new TerrainQuad("my terrain", 65, heightmap.getSize() + 1, heightmap.getHeightMap());        
        terrain.setMaterial(mat_terrain);
        terrain.setLocalTranslation(0, 0, 0);
        terrain.setLocalScale(1f, 0.1f, 1f);
        
        List<Camera> cameras = new ArrayList<Camera>();
        cameras.add(getCamera());
        TerrainLodControl control = new TerrainLodControl(terrain, cameras);
        terrain.addControl(control);

        // A static mesh collision body (mass 0) built from the terrain, so the car's wheels and
        // hull collide with the ground.
        CollisionShape terrainShape = CollisionShapeFactory.createMeshShape(terrain);
        RigidBodyControl landscape = new RigidBodyControl(terrainShape, 0f);
        terrain.addControl(landscape);        
        rootNode.attachChild(terrain);
        
        buildPlayer();
        
        if (mapStart != null && mapStartOrientation != null) {
            // Image coordinates are shifted by half the heightmap size so the image centre lands
            // at the world origin; with a 512 map, blue pixel (300, 200) becomes (44, 0, -56).
            player.setPhysicsLocation(mapStart.add(new Vector3f(-heightmap.getSize()/2,0,-heightmap.getSize()/2)));
            // Seeds previousPosition so the first crossing test has a segment start.
            previousPosition = player.getPhysicsLocation();
            float deltaZ = mapStartOrientation.z-mapStart.z;
            float deltaX = mapStartOrientation.x-mapStart.x;
            // atan only covers plus or minus 90 degrees, so the deltaZ sign check below adds pi to
            // face the back half-plane. If deltaZ is 0, the division gives plus or minus infinity,
            // atan returns plus or minus pi/2 and pi is added as well.
            float rotationangle = (float) Math.atan(deltaX/deltaZ);
            Quaternion playerrotation = new Quaternion();
            // Example: a green marker 10 pixels further along +Z gives deltaZ 10, deltaX 0 and
            // atan 0, plus pi, a half turn about Y; the negated forward vector, which this class
            // drives along, then points towards +Z, at the marker.
            if (deltaZ >= 0)
                rotationangle += Math.PI;
            playerrotation.fromAngleAxis(rotationangle, Vector3f.UNIT_Y);
            player.setPhysicsRotation(playerrotation);        
            
            // The finish line is drawn as a translucent wall 10 units high, from y 0, between the
            // two red marker points.
            float finishingLineHeight = 10;
            System.out.println("heightmap size: " + heightmap.getSize() + " " + heightmap.getSize()/2);

            float offsetLine = -heightmap.getSize()/2; // image coordinates to terrain coordinates
            Line2D.Float translatedFinish = new Line2D.Float(finishingLine.x1+offsetLine, finishingLine.y1+offsetLine, finishingLine.x2+offsetLine, finishingLine.y2+offsetLine);

            Vector3f[] vertices = new Vector3f[4];
            vertices[0] = new Vector3f(translatedFinish.x1, 0, translatedFinish.y1);
            vertices[1] = new Vector3f(translatedFinish.x2, 0, translatedFinish.y2);
            vertices[2] = new Vector3f(translatedFinish.x2, finishingLineHeight, translatedFinish.y2);
            vertices[3] = new Vector3f(translatedFinish.x1, finishingLineHeight, translatedFinish.y1);            
            Vector2f[] texCoord = new Vector2f[4];
            texCoord[0] = new Vector2f(0, 0);
            texCoord[1] = new Vector2f(1, 0);
            texCoord[2] = new Vector2f(0, 1);
            texCoord[3] = new Vector2f(1, 1);
            // Two triangles in each winding order, so the quad is visible from both sides.
            int[] indexes = {3, 0, 1, 1, 2, 3, 3, 1, 0, 1, 3, 2};            

            Mesh mesh = new Mesh();        
            mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(vertices));        
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(texCoord));        
            mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indexes));
            float[] normals = {0,0,1,0,0,1,0,0,1,0,0,1};
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals));        
            mesh.updateBound();
            Geometry geo = new Geometry("FinishingLineMesh", mesh);
            Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");

            // Alpha 0.2 together with alpha blending and the transparent bucket makes the wall
            // see-through.
            ColorRGBA finishColor = new ColorRGBA(1f, 0.788f, 0.0549f, 0.2f);
            mat.setColor("Color", finishColor);

            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);

            geo.setMaterial(mat);
            geo.setQueueBucket(RenderQueue.Bucket.Transparent);
            
            rootNode.attachChild(geo);
        }
        
        // Both bodies join the physics space only after the car has been placed.
        getPhysicsSpace().add(player);
        getPhysicsSpace().add(terrain);

        // Two directional lights shine from roughly opposite sides.
        DirectionalLight dl = new DirectionalLight();
        dl.setDirection(new Vector3f(-0.5f, -1f, -0.3f).normalizeLocal());
        rootNode.addLight(dl);
     
        dl = new DirectionalLight();
        dl.setDirection(new Vector3f(0.5f, -0.1f, 0.3f).normalizeLocal());
        rootNode.addLight(dl);
        
        //init gui component
        guiNode.detachAllChildren();
        // One readout per sensor; position gets no initial text and is filled in by updateGui.
        frontSensor = new BitmapText(guiFont, false);
        frontLeftSensor = new BitmapText(guiFont, false);
        frontRightSensor = new BitmapText(guiFont, false);
        linearVelocitySensor = new BitmapText(guiFont, false);
        wheelSkidInfoSensor = new BitmapText(guiFont, false);
        lateralGForceSensor = new BitmapText(guiFont, false);
        distanceToFinish = new BitmapText(guiFont, false);
        laptimerSensor = new BitmapText(guiFont, false);
        driftInfo = new BitmapText(guiFont, false);
        position = new BitmapText(guiFont, false);
        collisions = new BitmapText(guiFont, false);
        roadwidthscan = new BitmapText(guiFont, false);
        frontSensor.setText("Front sensor initialised...");        // the text
        
        driftInfo.setText("Drift info");        // the text
        
        frontLeftSensor.setText("Front-left 30 degree sensor initialised...");        // the text
        
        frontRightSensor.setText("Front-right 30 degree sensor initialised...");        // the text

        linearVelocitySensor.setText("Linear velocity sensor initialised...");        // the text
        
        wheelSkidInfoSensor.setText("Wheel slip info sensor initialised...");        // the text
        
        lateralGForceSensor.setText("Lateral G Force sensor initialised...");        // the text
        
        distanceToFinish.setText("Distance to finish sensor initialised...");        // the text
                
        laptimerSensor.setText("Lap timer sensor initialised..."); // the text

        collisions.setText("Collision sensor initialised..."); // the text
        
        roadwidthscan.setText("Road width scanner initialised..."); // the text
        
        List<BitmapText> bitmapTexts = new ArrayList<BitmapText>();
        bitmapTexts.add(frontSensor);
        bitmapTexts.add(frontLeftSensor);        
        bitmapTexts.add(frontRightSensor);        
        bitmapTexts.add(linearVelocitySensor);        
        bitmapTexts.add(wheelSkidInfoSensor);        
        bitmapTexts.add(lateralGForceSensor);        
        bitmapTexts.add(position);        
        bitmapTexts.add(distanceToFinish);        
        bitmapTexts.add(laptimerSensor);        
        bitmapTexts.add(driftInfo);       
        bitmapTexts.add(collisions);
        bitmapTexts.add(roadwidthscan);
        
        int i = 1;
        // Stacks the readouts upward from the bottom-left corner, one line apart in list order, so
        // frontSensor is lowest and roadwidthscan highest.
        for (BitmapText bt : bitmapTexts) {
            bt.setSize(guiFont.getCharSet().getRenderedSize());      // font size
            bt.setColor(ColorRGBA.Green);                             // font color
            bt.setLocalTranslation(0, i++ * bt.getLineHeight(), 0); // position            
        }
        // Overrides the green that the loop above set on these three readouts.
        roadwidthscan.setColor(ColorRGBA.Blue);
        frontLeftSensor.setColor(ColorRGBA.Red);
        frontRightSensor.setColor(ColorRGBA.Red);
        
        for (BitmapText bt : bitmapTexts) {
            guiNode.attachChild(bt);
        }
    }

    /**
     * Finds marker pixels in the control image by exact colour and turns them into the finish
     * line, the checkpoint line, the start point and the orientation point. The image needs at
     * least two pure red pixels, one pure green, one pure blue and two with red 255, green 100,
     * blue 0; with fewer, a null point is dereferenced below and the call throws.
     */
    private void readControlBmp(String imageName) throws IOException {
        // Loaded through the class loader, so the image must be a classpath resource at this path.
        BufferedImage bmp = ImageIO.read(RaceCar.class.getClassLoader().getResource(imageName));
        
        Point red1 = null;
        Point red2 = null;
        Point green1 = null;
        Point blue1 = null;
        Point orange1 = null;
        Point orange2 = null;
        // scan every pixel for the marker colours
        for (int x = 0; x < bmp.getWidth(); x++) {
            // Columns are scanned left to right and each column top to bottom, so "first" below
            // means lowest x, then lowest y.
            for (int y = 0; y < bmp.getHeight(); y++) {
                int pixel = bmp.getRGB(x, y);
                int alpha = ((pixel >> 24) & 0xff);
                int red = ((pixel >> 16) & 0xff);
                int green = ((pixel >> 8) & 0xff);
                int blue = (pixel & 0xff);
                
                if (red == 255 && blue==0 && green==0) {
                    System.out.println("found red pixel: " + x + ","+y);
                    // Only the first two red pixels count; any further red pixels are ignored.
                    if (red1 == null)
                        red1 = new Point(x,y);
                    else if (red2 == null)
                        red2 = new Point(x,y);
                } else if (green == 255 && red == 0 && blue == 0) {
                    System.out.println("found green pixel: " + x + ","+y);
                    // For green and blue, the last matching pixel in scan order wins, unlike the
                    // red and checkpoint markers.
                    green1 = new Point(x,y);
                } else if (blue == 255 && red == 0 && green == 0) {
                    System.out.println("found blue pixel: " + x + ","+y);
                    blue1 = new Point(x,y);
                } else if (blue == 0 && red == 255 && green == 100) {
                    // Red 255, green 100, blue 0 marks the checkpoint; as with red, only its first
                    // two pixels are kept.
                    System.out.println("found gray pixel: " + x + ","+y);
                    if (orange1 == null)
                        orange1 = new Point(x,y);
                    else if (orange2 == null)
                        orange2 = new Point(x,y);                    
                }
            }
        }
        finishingLine = new Line2D.Float(red1.x,red1.y,red2.x,red2.y);
        
        checkpointLine = new Line2D.Float(orange1.x,orange1.y,orange2.x,orange2.y);
        System.out.println("checkpoint line: " + checkpointLine.x1 + " " + checkpointLine.y1 + " " + checkpointLine.x2 + " " + checkpointLine.y2);
        
        // Pixel y becomes world Z, so X/Z stays the ground plane.
        mapStart = new Vector3f(blue1.x, 0, blue1.y);
        mapStartOrientation = new Vector3f(green1.x, 0, green1.y);

        System.out.println("finishingline: " + finishingLine);
        System.out.println("mapstart: " + mapStart);
        System.out.println("mapstartorientation: " + mapStartOrientation);        
    }

    private PhysicsSpace getPhysicsSpace() {
        return bulletAppState.getPhysicsSpace();
    }

    /**
     * Does the per-frame lap bookkeeping and sensing: crossing tests against the checkpoint and
     * finish lines, replay logging, three terrain distance rays, a road-width sweep, speed,
     * lateral velocity and wheel skid. Everything goes into a new VehicleProperties for the
     * controller. It needs previousPosition to be set.
     */
    private VehicleProperties updateGui() {
        VehicleProperties vp = new VehicleProperties();
        
        vp.setScanAngle(this.scanAngle);
        
        // Equals the heightmap size, since the terrain was built one larger.
        int terrainSize = terrain.getTerrainSize() -1; 
        
        // Segment on the X/Z plane from last frame's position to this one; a line counts as
        // crossed when this segment intersects it, however far the car moved in one frame.
        Line2D.Float travelledDistance = new Line2D.Float(previousPosition.x, previousPosition.z, player.getPhysicsLocation().x, player.getPhysicsLocation().z);
        
        float offsetLine = -heightmap.getSize()/2; // image coordinates to terrain coordinates
        Line2D.Float translatedFinish = new Line2D.Float(finishingLine.x1+offsetLine, finishingLine.y1+offsetLine, finishingLine.x2+offsetLine, finishingLine.y2+offsetLine);
        Line2D.Float translatedCheckpoint = new Line2D.Float(checkpointLine.x1+offsetLine, checkpointLine.y1+offsetLine, checkpointLine.x2+offsetLine, checkpointLine.y2+offsetLine);
        
        // Instead of shifting the line, the car position is shifted back into image coordinates by
        // adding half the terrain size, and then measured against the unshifted finish segment.
        double distance = finishingLine.ptSegDist(
                player.getPhysicsLocation()
                .add(new Vector3f(terrainSize/2,0,terrainSize/2)).x, 
                player.getPhysicsLocation().add(new Vector3f(terrainSize/2,0,terrainSize/2)).z);
        
        // The checkpoint latches: once set, it stays true until Reset.
        if ( translatedCheckpoint.intersectsLine(travelledDistance) && !doneCheckPoint ) {
            doneCheckPoint = true;
            System.out.println("Passed checkpoint...");
        }
        
        // The finish ends a lap only once, and only after the checkpoint has been passed.
        if ( translatedFinish.intersectsLine(travelledDistance) && !finishedlap && doneCheckPoint ) {
            finishedlap = true;
            laptime = System.currentTimeMillis() - replayStartTime;
            try {
                // Closing flushes the buffered rows before the upload reads the file; setting the
                // writer to null stops the logging branch below.
                replayDataOut.close();
                replayDataOut = null;
                if (!manualcontrol)
                    ScoreUploader.uploadScore(replayData, this.userName, this.trackName, laptime, 
                            driftTimeRecord, driftDistanceRecord, System.currentTimeMillis()/1000, 
                            collisionCounter, topspeed, manualcontrol);                                        
            } catch (IOException ex) {
                Logger.getLogger(RaceCar.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            try {
                if (replayDataOut!=null) { // don't write to the stream when already closed
                    // dump replay data in replaydata.csv
                    long timepassed = System.currentTimeMillis() - replayPreviousWrite;
                    long totaltimepassed = System.currentTimeMillis() - replayStartTime;
                    // Thins the rows to at most one per 15 ms; replayPreviousWrite only moves when
                    // a row is actually written.
                    if (timepassed > replayTimeGranularity) {
                        replayPreviousWrite = System.currentTimeMillis();
                        // Row layout, separated by semicolons: ms since lap start; position x, y,
                        // z; then the rotation quaternion x, y, z, w.
                        replayDataOut.write(totaltimepassed + ";" + player.getPhysicsLocation().x + ";" + player.getPhysicsLocation().y + ";" +player.getPhysicsLocation().z + ";" + 
                            player.getPhysicsRotation(null).getX() + ";" + player.getPhysicsRotation(null).getY() + ";" + player.getPhysicsRotation(null).getZ() + ";" + player.getPhysicsRotation(null).getW() + "\n");                    
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(RaceCar.class.getName()).log(Level.SEVERE, null, ex);
            }            
        }
        distanceToFinish.setText("Distance to finish: " + roundFloat((float) distance, 2));
        
        // Until the finish, the timer shows the running time; after it, the display is frozen at
        // laptime.
        if (!finishedlap)                                
            laptimerSensor.setText("Lap time: " + roundFloat((System.currentTimeMillis()-replayStartTime)/1000f, 3) + "s");
        else
            laptimerSensor.setText("Lap finished: " + roundFloat(laptime/1000f, 3) + "s");
        
        collisions.setText("Collision sum: " + roundFloat((float) this.collisionCounter,2));
        

        if (frontSensor != null && frontLeftSensor != null && frontRightSensor != null) {
 
            try {
                // The forward sensor points along the negated forward vector, which this class
                // treats as the driving direction, in the same way that speed is negated.
                Ray frontRay = new Ray(player.getPhysicsLocation(), player.getForwardVector(null).mult(-1));
                
                Quaternion leftScanRotation = new Quaternion(); 
                // The side rays are the forward ray rotated about Y by plus and minus the scan
                // angle, about 30 degrees each way with the default 3.14/6.
                leftScanRotation.fromAngleAxis((float) vp.getScanAngle(), Vector3f.UNIT_Y);
                
                Quaternion rightScanRotation = new Quaternion(); 
                rightScanRotation.fromAngleAxis((float) -vp.getScanAngle(), Vector3f.UNIT_Y);
                                
                Ray frontLeftRay = new Ray(player.getPhysicsLocation(), leftScanRotation.mult(player.getForwardVector(null).mult(-1)));
                Ray frontRightRay = new Ray(player.getPhysicsLocation(), rightScanRotation.mult(player.getForwardVector(null).mult(-1)));                
                
                updateLeftScanLine(frontLeftRay);
                updateRightScanLine(frontRightRay);                
                 
                CollisionResults results = new CollisionResults();
                // collideWith gathers every terrain hit along the ray; only the closest is used,
                // and null means no hit.
                terrain.collideWith(frontRay, results);
                String resultString = "forwardvector (" + player.getForwardVector(null) + ") collisionfront results: ";

                CollisionResult closestStraight = results.getClosestCollision();

                results.clear();
                terrain.collideWith(frontLeftRay, results);

                CollisionResult closestLeft = results.getClosestCollision();

                results.clear();
                terrain.collideWith(frontRightRay, results);
                CollisionResult closestRight = results.getClosestCollision();

                for (CollisionResult cr : results) {
                    resultString += cr.getDistance() + ", ";
                }
                                
                // A ray with no hit reports distance 0 to the controller and NULL on screen.
                float straight = 0f;
                String straightText = "NULL";
                String leftText = "NULL";
                String rightText = "NULL";

                if (closestStraight != null) {
                    straight = closestStraight.getDistance();
                    straightText = roundFloat(closestStraight.getDistance(), 2) + "";
                }

                float left = 0f;
                if (closestLeft != null) {
                    left = closestLeft.getDistance();
                    leftText = roundFloat(closestLeft.getDistance(), 2) + "";
                }

                float right = 0f;
                if (closestRight != null) {
                    right = closestRight.getDistance();
                    rightText = roundFloat(closestRight.getDistance(), 2) + "";
                }
                
                // begin scanning the distance between the ray at X angle from forwardvector
                // and then get the ray at X+180 and get the total width at the position of the car               
                float narrowest = Float.MAX_VALUE;
                
                // Sweeps 21 opposite ray pairs, at angles 0 to 3.14 in steps of 0.157 rad, each
                // pair being one ray and the ray pi further round; the pair with the smallest
                // summed hit distance gives the road width, e.g. hits at 4 and 6 give 10.
                int scanSteps = 20;                
                Ray minleft = null;
                Ray minRight = null;
                for (int scanStep = 0; scanStep<=scanSteps; scanStep++) {
                    float minangle = scanStep*(3.14f/scanSteps);
                    float plusangle = (float) (Math.PI + minangle);
                    Quaternion minus = new Quaternion(); 
                    minus.fromAngleAxis(minangle, Vector3f.UNIT_Y);

                    Quaternion plus = new Quaternion(); 
                    plus.fromAngleAxis(plusangle, Vector3f.UNIT_Y);

                    Ray minusray = new Ray(player.getPhysicsLocation(), minus.mult(player.getForwardVector(null).mult(-1)));
                    Ray plusray = new Ray(player.getPhysicsLocation(), plus.mult(player.getForwardVector(null).mult(-1)));                     

                    results.clear();
                    terrain.collideWith(minusray, results);
                    CollisionResult closestMinus = results.getClosestCollision();

                    results.clear();
                    terrain.collideWith(plusray, results);
                    CollisionResult closestPlus = results.getClosestCollision();               

                    // A pair where either ray hits nothing, as on open ground, gives no width. The
                    // first pair is kept in any case, so that there are always lines to draw.
                    float total = closestMinus == null || closestPlus == null ? Float.MAX_VALUE
                            : closestMinus.getDistance() + closestPlus.getDistance();
                    // Ties keep the earlier pair, since the test is strictly less than.
                    if (total<narrowest || minleft == null) {
                        minleft = minusray;
                        minRight = plusray;
                    }
                    // If no pair has both hits, narrowest stays Float.MAX_VALUE and that value is
                    // reported as the road width.
                    narrowest = Math.min(narrowest, total);
                }
                // Drawn 100 units long from the car, wherever the ray actually hit.
                Vector3f end = minleft.origin.add(minleft.direction.mult(100));
                Line l = new Line(minleft.origin, end);            
                if (roadWidthScanLineLeft == null) {
                    roadWidthScanLineLeft = new Geometry("line", l);                                 
                    Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");    
                    mat.setColor("Color", ColorRGBA.Blue);
                    roadWidthScanLineLeft.setMaterial(mat);                                          
                    rootNode.attachChild(roadWidthScanLineLeft);            
                } else {
                    roadWidthScanLineLeft.setMesh(l);
                }                    

                end = minRight.origin.add(minRight.direction.mult(100));
                l = new Line(minRight.origin, end);            
                if (roadWidthScanLineRight == null) {
                    roadWidthScanLineRight = new Geometry("line", l);                                 
                    Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");    
                    mat.setColor("Color", ColorRGBA.Blue);
                    roadWidthScanLineRight.setMaterial(mat);                                          
                    rootNode.attachChild(roadWidthScanLineRight);            
                } else {
                    roadWidthScanLineRight.setMesh(l);
                }                    

                vp.setCurrentRoadWidth(narrowest);
                roadwidthscan.setText("Road width: " + roundFloat(narrowest ,2) );
                                
                position.setText("position (" 
                        + roundFloat(player.getPhysicsLocation(),1) + ")"
                        + " angle : " + player.getWheel(0).getWheelInfo().steering);                
                // Wheel 0 is the front right wheel, and its steering angle stands for the front
                // wheels.
                vp.setAngleFrontWheels(player.getWheel(0).getWheelInfo().steering);
                                
                frontSensor.setText("front sensor: " + straightText);
                vp.setDistanceFromFrontSensor(straight);

                // Converted only for the labels; the left ray, rotated by +scanAngle, is labelled
                // with the negated angle.
                double scanAngleInDegrees = vp.getScanAngle()*180/Math.PI; // convert to degrees
                
                frontLeftSensor.setText("front left (" + -scanAngleInDegrees + " degrees) sensor: " + leftText);
                vp.setDistanceFromLeftSensor(left);
                frontRightSensor.setText("front right (" + scanAngleInDegrees + " degrees) sensor: " + rightText);
                vp.setDistanceFromRightSensor(right);
                                
                driftInfo.setText("Drift records - time(" + roundFloat(driftTimeRecord/1000f, 3) + ") distance(" + roundFloat(driftDistanceRecord, 2) + ")");

                // The smallest of the three distances is shown bright red and the others dark red;
                // equal values highlight several labels, and a missed ray at 0 counts as closest.
                float closest = Math.min(straight, Math.min(left, right));
                ColorRGBA closestcolor = ColorRGBA.Red;
                ColorRGBA farthestcolor = new ColorRGBA(0.7f, 0f, 0f, 1f);
                frontSensor.setColor(farthestcolor);
                frontLeftSensor.setColor(farthestcolor);
                frontRightSensor.setColor(farthestcolor);
                if (closest == straight) {
                    frontSensor.setColor(closestcolor);
                }
                if (closest == left) {
                    frontLeftSensor.setColor(closestcolor);
                }
                if (closest == right) {
                    frontRightSensor.setColor(closestcolor);
                }

                if (linearVelocitySensor!=null) {
                    // Vehicle speed is negated so that forward motion reads positive.
                    linearVelocitySensor.setText("speed: " + -roundFloat(player.getCurrentVehicleSpeedKmHour(),2) + "km/h");
                    vp.updateCarSpeed(-player.getCurrentVehicleSpeedKmHour());
                } else {
                    linearVelocitySensor.setText("speed: NULL");
                }
                                
                if (lateralGForceSensor!=null) {
                            
                    // car orientation in degrees
                    Vector3f forwardVector = player.getForwardVector(null);

                    // The angle of the car on the XZ plane, in degrees, built from the quadrant of
                    // the forward vector. When z is 0, tangent is infinite and atan gives 90.
                    float tangent = forwardVector.x/forwardVector.z;
                    
                    // Example: forward (0, 0, 1) gives tangent 0 and alpha 0, which the last
                    // branch turns into 360; forward (1, 0, 0) gives atan of infinity, 90, and
                    // then 270.
                    double alpha = Math.atan(Math.abs(tangent));
                    alpha = 180*alpha/Math.PI;
                    
                    // x < 0 with z >= 0 matches none of the branches and keeps alpha as computed.
                    if (forwardVector.x < 0 && forwardVector.z < 0) {
                        alpha = 180 - alpha;
                    } else if (forwardVector.x >= 0 && forwardVector.z < 0) {
                        alpha = 180 + alpha;
                    } else if (forwardVector.x >= 0 && forwardVector.z >= 0) {
                        alpha = 360 - alpha;
                    }
                            
                    float alpharad = (float) (alpha*Math.PI/180);
                    
                    // rotate the velocity vector in world space to the velocity vector in local space
                    Quaternion rotation = new Quaternion();
                    rotation.fromAngleAxis(alpharad, Vector3f.UNIT_Y);
                    
                    // Rotating the world velocity by alpha about Y puts it in the car's frame, so
                    // its x part is sideways speed; with forward (1, 0, 0), alpha 270 and velocity
                    // (5, 0, 0), the rotated x is about 0.
                    Vector3f rotatedVelocity = rotation.mult(player.getLinearVelocity());
                    vp.setLateralVelocity(rotatedVelocity.x);

                    lateralGForceSensor.setText("lateralvelocity: " + roundFloat(vp.getLateralVelocity() , 2));
                    
                }
                if (wheelSkidInfoSensor!=null) {
                    // The label order FL, FR, BL, BR reads wheels 1, 0, 3, 2 because of the order
                    // in which buildPlayer adds them.
                    wheelSkidInfoSensor.setText("wheel skid info sensors: FL(" + roundFloat(player.getWheel(1).getSkidInfo(),2) + ") FR(" + roundFloat(player.getWheel(0).getSkidInfo(),2) + 
                            ") BL(" + roundFloat(player.getWheel(3).getSkidInfo(),2) + ") BR(" + roundFloat(player.getWheel(2).getSkidInfo(),2) + ")");
                    vp.setFrontLeftWheelFriction(player.getWheel(1).getSkidInfo());
                    vp.setFrontRightWheelFriction(player.getWheel(0).getSkidInfo());
                    vp.setBackLeftWheelFriction(player.getWheel(3).getSkidInfo());
                    vp.setBackRightWheelFriction(player.getWheel(2).getSkidInfo());
                }
            } catch (Exception e) {
                // A sensor failure is printed, and the partly filled properties are still returned
                // to the controller.
                System.out.println("sensor error: " + e);
                e.printStackTrace();
            }

        }
        return vp;
    }    
    
    private void updateLeftScanLine(Ray frontLeftRay) {
        Vector3f end = frontLeftRay.origin.add(frontLeftRay.direction.mult(100));
        Line l = new Line(frontLeftRay.origin, end);            
        if (leftScanLine == null) {
            leftScanLine = new Geometry("line", l);                                 
            Material lineMaterial = getAssetManager().loadMaterial("Common/Materials/RedColor.j3m");                  
            leftScanLine.setMaterial(lineMaterial);                                          
            rootNode.attachChild(leftScanLine);            
        } else {
            leftScanLine.setMesh(l);
        }        
        
    }

    /**
     * Works like updateLeftScanLine, for the right ray and with its own geometry field.
     */
    private void updateRightScanLine(Ray frontRightRay) {
        Vector3f end = frontRightRay.origin.add(frontRightRay.direction.mult(100));
        Line l = new Line(frontRightRay.origin, end);            
        if (rightScanLine == null) {
            rightScanLine = new Geometry("line", l);                                 
            Material lineMaterial = getAssetManager().loadMaterial("Common/Materials/RedColor.j3m");                  
            rightScanLine.setMaterial(lineMaterial);                                          
            rootNode.attachChild(rightScanLine);            
        } else {
            rightScanLine.setMesh(l);
        }        
        
    }

    
    /**
     * Depth-first search that returns the first Geometry whose name starts with the given prefix,
     * or null; "Car" therefore matches whichever geometry beginning with Car comes first in child
     * order.
     */
    private Geometry findGeom(Spatial spatial, String name) {
        if (spatial instanceof Node) {
            Node node = (Node) spatial;
            for (int i = 0; i < node.getQuantity(); i++) {
                Spatial child = node.getChild(i);
                Geometry result = findGeom(child, name);
                if (result != null) {
                    return result;
                }
            }
        } else if (spatial instanceof Geometry) {
            if (spatial.getName().startsWith(name)) {
                return (Geometry) spatial;
            }
        }
        return null;
    }    
    
    /**
     * Rounds half up to the given number of decimals by scaling: 3.14159 with 2 decimals becomes
     * 314.159, rounds to 314 and divides back to 3.14.
     */
    private float roundFloat(float f, int decimals){
        return (float)((float) Math.round(f  * Math.pow(10, decimals)) / Math.pow(10, decimals));
    }
    /**
     * Rounds each component into a new vector.
     */
    private Vector3f roundFloat(Vector3f v, int decimals) {
        return new Vector3f(
            roundFloat(v.x, decimals),
            roundFloat(v.y, decimals),
            roundFloat(v.z, decimals)
        );
        
    }
    
    /**
     * Loads the car model, builds the vehicle body from its chassis mesh, switches to a chase
     * camera and attaches four wheels found by name in the model. The model must contain
     * geometries whose names start with Car and with each of the four wheel names.
     */
    private void buildPlayer() {
        /** Create vehicle node */
        float stiffness = 120.0f;//200=f1 car
        float compValue = .2f; //(should be lower than damp)
        float dampValue = .3f;
        float mass = 400f;
        float wheelFrictionCoefficient = 3.0f;
        
        carNode = (Node) assetManager.loadModel("Models/Ferrari/Car.scene");
        carNode.setShadowMode(RenderQueue.ShadowMode.Cast);
        
        /** Create a vehicle control */
        Geometry chasis = findGeom(carNode, "Car");
        BoundingBox box = (BoundingBox) chasis.getModelBound();
        // A dynamic mesh shape built from the chassis geometry gives a hull that follows the
        // model's shape.
        CollisionShape carHull = CollisionShapeFactory.createDynamicMeshShape(chasis);
        player = new VehicleControl(carHull, mass);
        carNode.addControl(player);

        /** Use a chase camera instead of the fly camera */
        flyCam.setEnabled(false);
        chaseCam = new ChaseCamera(cam, carNode, inputManager);
        chaseCam.setSmoothMotion(true);
        chaseCam.setChasingSensitivity(500);
        chaseCam.setTrailingSensitivity(500);
        chaseCam.setRotationSensitivity(500);
        cam.setFrustumFar(200000000);
                
        /**  Set up the suspension */
        player.setSuspensionCompression(compValue * 2.0f * FastMath.sqrt(stiffness));
        player.setSuspensionDamping(dampValue * 2.0f * FastMath.sqrt(stiffness));
        player.setSuspensionStiffness(stiffness);
        player.setMaxSuspensionForce(10000f);

        /**  Create four wheels and add them at their locations */
        Vector3f wheelDirection = new Vector3f(0, -1, 0);
        // The suspension points straight down and the wheels turn around the X axis.
        Vector3f wheelAxle = new Vector3f(-1, 0, 0);
        
        /** Load wheels */
        Geometry wheel_fr = findGeom(carNode, "WheelFrontRight");
        wheel_fr.center();
        box = (BoundingBox) wheel_fr.getModelBound();
        // The front right wheel's half-height serves as the radius of all four wheels.
        wheelRadius = box.getYExtent();
        // Example: radius 0.5 gives front 0.95 - 1 = -0.05 and back 0.85 - 1 = -0.15, so
        // subtracting these raises the connection points by 0.05 and 0.15.
        float back_wheel_h = (wheelRadius * 1.7f) - 1f;
        float front_wheel_h = (wheelRadius * 1.9f) - 1f;
        // Rest length is 0.2; the last argument marks front wheels, which are the wheels that
        // VehicleControl.steer turns.
        player.addWheel(wheel_fr.getParent(), box.getCenter().add(0, -front_wheel_h, 0),
                wheelDirection, wheelAxle, 0.2f, wheelRadius, true);

        Geometry wheel_fl = findGeom(carNode, "WheelFrontLeft");
        wheel_fl.center();
        box = (BoundingBox) wheel_fl.getModelBound();
        player.addWheel(wheel_fl.getParent(), box.getCenter().add(0, -front_wheel_h, 0),
                wheelDirection, wheelAxle, 0.2f, wheelRadius, true);

        Geometry wheel_br = findGeom(carNode, "WheelBackRight");
        wheel_br.center();
        box = (BoundingBox) wheel_br.getModelBound();
        player.addWheel(wheel_br.getParent(), box.getCenter().add(0, -back_wheel_h, 0),
                wheelDirection, wheelAxle, 0.2f, wheelRadius, false);

        Geometry wheel_bl = findGeom(carNode, "WheelBackLeft");
        wheel_bl.center();
        box = (BoundingBox) wheel_bl.getModelBound();
        player.addWheel(wheel_bl.getParent(), box.getCenter().add(0, -back_wheel_h, 0),
                wheelDirection, wheelAxle, 0.2f, wheelRadius, false);

        // Indices follow the order of adding, so 0 and 1 are the front pair with the higher
        // friction slip.
        float frontfrictionCoefficient = 4f;
        float backfrictionCoefficient = 3f;

        player.getWheel(0).setFrictionSlip(frontfrictionCoefficient);
        player.getWheel(1).setFrictionSlip(frontfrictionCoefficient);
        player.getWheel(2).setFrictionSlip(backfrictionCoefficient);
        player.getWheel(3).setFrictionSlip(backfrictionCoefficient);        
        
        rootNode.attachChild(carNode);
        
    }

    /**
     * Handles both press and release: steering and throttle change on press and undo the change on
     * release, so the values return to zero when the keys are let go.
     */
    public void onAction(String binding, boolean value, float tpf) {
        if (binding.equals("Lefts")) {
            if (value) {
                // Left adds 0.5 while held; with Right also held, the two cancel out to 0.
                steeringValue += .5f;
            } else {
                steeringValue += -.5f;
            }
            player.steer(steeringValue);
        } else if (binding.equals("Rights")) {
            if (value) {
                steeringValue += -.5f;
            } else {
                steeringValue += .5f;
            }
            player.steer(steeringValue);
        } else if (binding.equals("Ups")) {
            
            // The first Ups event starts the lap timer when no lap is running; in manual mode this
            // is the only way a lap starts.
            if (replayStartTime==0)
                replayStartTime = System.currentTimeMillis();
                
            if (value) {
                // Negative throttle drives forward here, matching the negated acceleration on the
                // controller path.
                accelerationValue -= 800;
            } else {
                accelerationValue += 800;
            }
            player.accelerate(accelerationValue);
            
            // Rebuilds the hull from the chassis mesh on every Ups event, press or release.
            player.setCollisionShape(CollisionShapeFactory.createDynamicMeshShape(findGeom(carNode, "Car")));
        } else if (binding.equals("Downs")) {
            if (value) {
                // Brake force 40 while J is held, 0 on release.
                player.brake(40f);
            } else {
                player.brake(0f);
            }
        } else if (binding.equals("Reset")) {
            if (value) {
                System.out.println("Reset");
                // Same placement and heading as simpleInitApp; it needs mapStart, so Reset depends
                // on the control image having been read.
                player.setPhysicsLocation(mapStart.add(new Vector3f(-heightmap.getSize()/2,0,-heightmap.getSize()/2)));
                float deltaZ = mapStartOrientation.z-mapStart.z;
                float deltaX = mapStartOrientation.x-mapStart.x;
                float rotationangle = (float) Math.atan(deltaX/deltaZ);
                Quaternion playerrotation = new Quaternion();
                if (deltaZ >= 0)
                    rotationangle += Math.PI;
                playerrotation.fromAngleAxis(rotationangle, Vector3f.UNIT_Y);
                player.setPhysicsRotation(playerrotation);        
                // Zeroes motion and suspension so the car starts the new lap at rest.
                player.setLinearVelocity(Vector3f.ZERO);
                player.setAngularVelocity(Vector3f.ZERO);
                player.resetSuspension();
                collisionCounter = 0;
                topspeed = 0;
                // Setting replayStartTime to 0 makes simpleUpdate skip sensors and controller
                // input until the lap restarts. The new lap needs the checkpoint again and gets a
                // replay of its own.
                replayStartTime = 0; // trigger automatic start of new lap
                finishedlap = false;
                doneCheckPoint = false;
                try {
                    if (replayDataOut != null)
                        replayDataOut.close();
                    // A new FileWriter on the same file truncates it, so the replay holds only the
                    // new lap.
                    replayDataOut = new BufferedWriter(new FileWriter(replayData));
                } catch (IOException ex) {
                    Logger.getLogger(RaceCar.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Restarts the automatic start countdown.
                startTimer = 0;
                driftTimeRecord = 0L;
                driftDistanceRecord = 0;
            }
        }
    }
    
    /**
     * Per-frame loop. Before a lap it runs the automatic start countdown, and during a lap it
     * gathers sensors through updateGui and, unless manual, applies the controller's frame. Top
     * speed is tracked on every frame, even before the start, and previousPosition is updated last
     * so that updateGui sees last frame's position.
     */
    @Override
    public void simpleUpdate(float tpf) {                
        // record top speed
        topspeed = Math.max(-player.getCurrentVehicleSpeedKmHour(), topspeed);
        
        if (replayStartTime == 0) {
            
            if (!manualcontrol) {
                // start automatic timer
                if (startTimer==0)
                    startTimer = System.currentTimeMillis();

                // Example: startTimer is set on the first idle frame, and the lap starts on the
                // first frame at least 3000 ms after it.
                if ( (System.currentTimeMillis() - startTimer)  >= startTimerEnd) {
                    replayStartTime = System.currentTimeMillis();
                }            
            }
        } else {
            // Keeps the camera aimed at the car while a lap runs.
            cam.lookAt(carNode.getWorldTranslation(), Vector3f.UNIT_Y);

            // build controller frame
            VehicleProperties vp = updateGui();
            // The peak covers the collisions since the previous lap frame and then starts again
            // from 0.
            vp.setAppliedImpulseRecord(biggestAppliedImpulse);
            biggestAppliedImpulse = 0f;

            if (!manualcontrol) {                
                FrameControl fc = controller.getFrameControl(vp);
                // Steering follows the controller's target by at most 0.1 per frame: from 0
                // towards 0.35 it goes 0.1, 0.2, 0.3, 0.35.
                float steeringStep = 0.1f;
                if (fc.getSteering() < steeringValue )
                    steeringValue -= Math.min(steeringStep, steeringValue-fc.getSteering());
                else if (fc.getSteering() > steeringValue)
                    steeringValue += Math.min(steeringStep, fc.getSteering()-steeringValue);

                // The controller's steering and acceleration are negated before use, so a positive
                // acceleration drives forward, as the negative key value does.
                player.steer(-steeringValue);
                player.brake(fc.getBrake());
                player.accelerate(-fc.getAcceleration());
                // The new scan angle takes effect in the next updateGui call.
                scanAngle = fc.getScanAngle();
            }            
            
            handleDriftStats();            
        }
        this.previousPosition = player.getPhysicsLocation();
    }
    
    /**
     * Tracks drifts from the back wheels' skid info and keeps the longest drift time and the
     * longest drift distance. A drift starts when both back wheels drop below 0.2 and ends when
     * both have stayed above 0.4 for more than a second; while the skid is between the thresholds,
     * the drift carries on.
     */
    private void handleDriftStats() {
        // a drift starts when both back wheels' skid info drops below the low threshold
        float lowDriftTreshold = 0.2f;
        float highDriftTreshold = 0.4f;
        // time in ms the back wheels must stay above the high threshold before the drift ends
        int maxNonDriftTime = 1000;
        
        if (!drifting) {            
            if (player.getWheel(3).getSkidInfo() < lowDriftTreshold && player.getWheel(2).getSkidInfo() < lowDriftTreshold) {
                // start drift
                drifting = true;
                driftPreviousPosition = player.getPhysicsLocation();
                driftStartTime = System.currentTimeMillis();
                driftDistance = 0;                
            }            
        }
        
        if (drifting) {
            // Distance adds up the straight steps between frames during the drift, including the
            // last second before it ends.
            driftDistance += player.getPhysicsLocation().distance(driftPreviousPosition);
            driftPreviousPosition = player.getPhysicsLocation();
            
            if (player.getWheel(3).getSkidInfo() > highDriftTreshold && player.getWheel(2).getSkidInfo() > highDriftTreshold) {
                // On the frame a drift starts, the skid is below 0.2, so the else branch runs and
                // sets nonDriftTime before this test can be reached.
                if ( (System.currentTimeMillis()-nonDriftTime) > maxNonDriftTime) {
                    // alright, stop drift
                    drifting = false;
                    
                    // Drift time includes the trailing second spent above the high threshold.
                    long newDriftTime = System.currentTimeMillis() - driftStartTime;
                    
                    // Records keep the maxima and are only cleared by Reset.
                    driftTimeRecord = Math.max(driftTimeRecord, newDriftTime);
                    driftDistanceRecord = Math.max(driftDistance, driftDistanceRecord);
                }
            }
            else {
                nonDriftTime = System.currentTimeMillis();
            }
        }        
    }


    /**
     * Called by the physics space for each collision event; adds the impulse to the running sum
     * and keeps the peak for the frame. The first peak above 3000 starts a fire effect on the car,
     * and since fire is then non-null, it is created only once; Reset does not remove it.
     */
    public void collision(PhysicsCollisionEvent pce) {
        collisionCounter+=pce.getAppliedImpulse();

        biggestAppliedImpulse = Math.max(biggestAppliedImpulse, pce.getAppliedImpulse());
        
        if (biggestAppliedImpulse>3000 && fire==null) {
            createFire();
        }
    }

    /**
     * Builds a 30-particle flame emitter with a 2x2 animated texture, rising at 2 units per second
     * with no gravity and shrinking from 1.5 to 0.1 over 0.5 to 3 seconds; it is attached to the
     * car so it moves with it.
     */
    private void createFire() {
        fire = new ParticleEmitter("Emitter", ParticleMesh.Type.Triangle, 30);
        Material mat_red = new Material(assetManager, "Common/MatDefs/Misc/Particle.j3md");
        mat_red.setTexture("Texture", assetManager.loadTexture("Effects/Explosion/flame.png"));
        fire.setMaterial(mat_red);
        fire.setImagesX(2);
        fire.setImagesY(2); // 2x2 texture animation
        fire.setEndColor(ColorRGBA.Red);
        fire.setStartColor(new ColorRGBA(1f, 1f, 0f, 0.5f)); // yellow
        fire.getParticleInfluencer().setInitialVelocity(new Vector3f(0, 2, 0));
        fire.setStartSize(1.5f);
        fire.setEndSize(0.1f);
        fire.setGravity(0, 0, 0);
        fire.setLowLife(0.5f);
        fire.setHighLife(3f);
        fire.getParticleInfluencer().setVelocityVariation(0.3f);
        fire.setEnabled(true);        
        carNode.attachChild(fire);
    }

    /**
     * A lap that has already finished has closed the writer and set it to null, so the close below
     * is skipped for it.
     */
    @Override
    public void destroy() {
        super.destroy();
        try {
            // closing before the finish still writes the buffered replay rows
            if (replayDataOut != null)
                replayDataOut.close();
        } catch (IOException ex) {
            Logger.getLogger(RaceCar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
