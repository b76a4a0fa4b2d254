// Stand-in for Blaze3d's PoseStack (world render transform; only passed through).
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
