// Stand-in for Minecraft's key press event (GLFW key code, scancode, modifier bits; 1 = shift).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
