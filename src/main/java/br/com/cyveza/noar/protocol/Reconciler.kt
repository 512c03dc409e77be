package br.com.cyveza.noar.protocol

object Reconciler {

    fun reconcile(config: EngineConfig, state: StudioState): Reconciled {
        // Both lists empty means first run: quick gets default mics, and nothing is reported as
        // new.
        val firstRun = config.mesa.isEmpty() && config.mixer.isEmpty()

        // Nested scenes enter hidden (visible = !nested) and are never reported as new.
        val (mesa, newMesaRefs) = merge(config.mesa, state.scenes.map { it.ref to !it.nested })
        val (mixer, newMixRefs) = merge(config.mixer, state.audio.map { it.ref to true })

        val quick = if (firstRun) {
            // Up to three MIC channels, in state order; fewer if the state has fewer.
            state.audio.filter { it.kind in MIC_KINDS }.take(3).map { it.ref }
        } else {
            // Saved refs with no current match are kept as they are, not dropped.
            config.quick.map { ref -> state.audio.firstOrNull { it.ref.matches(ref) }?.ref ?: ref }
        }

        val deck = config.deck.map { slot ->
            slot?.copy(action = renameAction(slot.action, state))
        }

        val next = config.copy(mesa = mesa, mixer = mixer, quick = quick, deck = deck)
        // Na primeira execução nenhuma cena ou canal é informado como novo.
        return Reconciled(next, if (firstRun) emptyList() else newMesaRefs, if (firstRun) emptyList() else newMixRefs)
    }

    /** Mantém a ordem/visibilidade salvas e acrescenta o que apareceu desde a última sessão. */
    private fun merge(
        saved: List<ListEntry>,
        current: List<Pair<EngineRef, Boolean>>
    ): Pair<List<ListEntry>, List<EngineRef>> {
        // Saved order and visibility win; only the ref is refreshed. Entries missing from the
        // state stay.
        val result = saved.map { entry ->
            current.firstOrNull { it.first.matches(entry.ref) }?.let { entry.copy(ref = it.first) } ?: entry
        }.toMutableList()
        val fresh = mutableListOf<EngineRef>()
        for ((ref, visible) in current) {
            // Also skips repeats within current, since appended entries are checked too.
            if (result.none { it.ref.matches(ref) }) {
                result.add(ListEntry(ref, visible))
                if (visible) fresh.add(ref)
            }
        }
        return result to fresh
    }

    /** Atualiza as refs da ação com as do estado atual. */
    private fun renameAction(a: DeckAction, s: StudioState): DeckAction = when (a) {
        is DeckAction.SceneCut -> a.copy(scene = s.scene(a.scene)?.ref ?: a.scene)
        is DeckAction.Item -> {
            val found = s.scene(a.scene)
            val scene = found?.ref ?: a.scene
            val source = found?.items?.firstOrNull { it.source.matches(a.source) }?.source ?: a.source
            a.copy(scene = scene, source = source)
        }
    }

    /** Cenas visíveis da mesa, na ordem salva. */
    fun mesaScenes(config: EngineConfig, state: StudioState): List<Scene> =
        config.mesa.filter { it.visible }.mapNotNull { state.scene(it.ref) }

    fun mixerChannels(config: EngineConfig, state: StudioState): List<AudioChannel> =
        config.mixer.filter { it.visible }.mapNotNull { state.channel(it.ref) }

    fun quickChannels(config: EngineConfig, state: StudioState): List<AudioChannel> =
        config.quick.mapNotNull { state.channel(it) }.take(3)

    /** Preenche os slots vazios do deck com cortes para as cenas visíveis que ainda não têm botão no Programa. */
    fun fillDeckWithScenes(config: EngineConfig, state: StudioState): EngineConfig {
        val deck = config.deck.toMutableList()
        // Only cuts targeting PROGRAM count; a cut to another bus does not block a scene.
        val scenes = mesaScenes(config, state).filter { s ->
            deck.none { slot ->
                val a = slot?.action
                a is DeckAction.SceneCut && a.scene.matches(s.ref) && a.target == Bus.PROGRAM
            }
        }
        // Not reset per scene, so each search resumes after the last filled slot; scenes beyond
        // free slots are skipped.
        var slot = 0
        for (s in scenes) {
            // Procura o próximo slot vazio a cada cena.
            while (slot < deck.size && deck[slot] != null) slot++
            if (slot >= deck.size) break
            deck[slot] = DeckButton(action = DeckAction.SceneCut(s.ref))
        }
        return config.copy(deck = deck)
    }

    private val MIC_KINDS = setOf(AudioKind.MIC)
}
