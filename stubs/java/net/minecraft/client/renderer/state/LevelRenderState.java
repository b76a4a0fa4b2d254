// Stand-in for Minecraft's LevelRenderState: the camera of the frame.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
}
