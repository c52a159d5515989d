package dordarex.brain
