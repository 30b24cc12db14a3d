// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a stack of 2-D transforms (scale and translation).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
	private final Deque<Pose> saved = new ArrayDeque<>();
	private Pose pose = new Pose(1.0F, 1.0F, 0.0F, 0.0F);

	public void pushPose() {
		saved.push(pose);
	}

	public void popPose() {
		pose = saved.pop();
	}

	/** z is ignored: the stand-in only places text on the screen. */
	public void translate(float x, float y, float z) {
		pose = new Pose(pose.scaleX(), pose.scaleY(), pose.x() + pose.scaleX() * x, pose.y() + pose.scaleY() * y);
	}

	public void scale(float x, float y, float z) {
		pose = new Pose(pose.scaleX() * x, pose.scaleY() * y, pose.x(), pose.y());
	}

	/** Stand-in: the current transform. */
	public Pose last() {
		return pose;
	}

	/** Stand-in: screen = local * scale + translation, per axis. */
	public record Pose(float scaleX, float scaleY, float x, float y) {
		public int screenX(float localX) {
			return Math.round(x + scaleX * localX);
		}

		public int screenY(float localY) {
			return Math.round(y + scaleY * localY);
		}
	}
}
