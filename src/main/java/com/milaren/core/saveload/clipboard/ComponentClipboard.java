/*
 * Keeps at most one ComponentClip for a world. Copying goes through a new ComponentCopier backed
 * by a SceneSaver, and pasting goes through a new ComponentPaster backed by a SceneLoader. Each
 * paste variant returns silently when nothing has been copied. getClip and loadClip read or
 * replace the stored clip directly.
 */
package com.milaren.core.saveload.clipboard;

import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Role;
import com.milaren.core.saveload.SceneLoader;
import com.milaren.core.saveload.SceneSaver;
import com.milaren.core.state.legal.LegalMap;

/**
 * The clipboard for a single component. Allows a developer to copy a component
 * and all its sub-components and paste them onto another component, onto a role
 * or freely into the world.
 */
public class ComponentClipboard {
	private final World world;

	private ComponentClip clip = null;

	public ComponentClipboard(World world) {
		this.world = world;
	}

	public boolean hasCopy() {
		return clip != null;
	};

	public void copy(BaseComponent component) {
		SceneSaver saver = new SceneSaver(world);
		ComponentCopier copier = new ComponentCopier(world, saver);
		// ComponentCopier.copy returns null for a null or non-component argument, which leaves
		// hasCopy false afterwards.
		clip = copier.copy(component);
	}

	public void paste(BaseComponent compToPasteOn) {
		if (!hasCopy()) return;
		SceneLoader loader = new SceneLoader(world);
		ComponentPaster paster = new ComponentPaster(world, loader);
		paster.paste(clip.clip, compToPasteOn);
	}

	
	public void pasteFree() {
		if (!hasCopy()) return;
		SceneLoader loader = new SceneLoader(world);
		ComponentPaster paster = new ComponentPaster(world, loader);
		paster.pasteFree(clip.clip);
	}
	
	public void paste(Role role) {
		// Defaults to picking the pasted component after a successful paste.
		paste(role, true);
	}	
	
	public void paste(Role role, boolean pickComponent) {
		if (!hasCopy()) return;
		SceneLoader loader = new SceneLoader(world);
		ComponentPaster paster = new ComponentPaster(world, loader);
		paster.paste(clip.clip, role, pickComponent);
	}

	public boolean clipMatches(LegalMap legalSet) {
		// Unlike the paste methods this does not check hasCopy, so a clip must have been copied or
		// loaded first.
		return legalSet.isLegal(clip.signature);
	}

	public ComponentClip getClip() {
		return clip;
	}

	public void loadClip(ComponentClip cclip) {
		clip = cclip;		
	}

}
