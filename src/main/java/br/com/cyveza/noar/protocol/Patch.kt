/*
 * Computes a new StudioState from StatePatch values without mutating the old one. Each patch
 * variant either replaces one field through copy or rewrites the entries that match by ref or
 * itemId. The list overload folds patches left to right, so a later patch on the same field wins,
 * and an empty list returns the receiver itself.
 */
package br.com.cyveza.noar.protocol

/** Applies [patch] to produce the next StudioState, leaving the receiver untouched. */
fun StudioState.apply(patch: StatePatch): StudioState = when (patch) {
    is StatePatch.Scenes -> copy(scenes = patch.scenes)
    is StatePatch.Program -> copy(program = patch.scene)
    is StatePatch.Preview -> copy(preview = patch.scene)
    is StatePatch.StudioMode -> copy(
        studioMode = patch.enabled,
        // Turning studio mode off clears the preview.
        preview = if (patch.enabled) preview else null,
    )
    is StatePatch.Transition -> copy(transition = patch.info)
    is StatePatch.Transitioning -> copy(transitioning = patch.active)
    is StatePatch.AudioList -> copy(audio = patch.channels)
    is StatePatch.Audio -> copy(audio = audio.map { ch ->
        if (ch.ref.matches(patch.channel.ref)) patch.channel else ch
    })
    is StatePatch.ItemVisible -> copy(scenes = scenes.map { scene ->
        if (scene.ref.matches(patch.scene)) {
            // Only items whose itemId equals patch.itemId change visibility; if none match, the
            // items keep their values.
            scene.copy(items = scene.items.map { item ->
                if (item.itemId == patch.itemId) item.copy(visible = patch.visible) else item
            })
        } else {
            // Scenes whose ref does not match are kept as the same instance.
            scene
        }
    })
    is StatePatch.Stream -> copy(stream = patch.output)
    is StatePatch.Record -> copy(record = patch.output)
}

/** Applies a sequence of patches in order. */
fun StudioState.apply(patches: List<StatePatch>): StudioState =
    patches.fold(this) { s, p -> s.apply(p) }
