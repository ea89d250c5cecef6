/**
 * Runs the per-frame behaviour of the sprites held in the GameCanvas managers. beginFrame is
 * called with one slot index, applies velocity, and then picks a branch by game state, by which
 * manager this instance is (compared by reference) and by the slot's type id. Tile collision uses
 * probe points on the sprite's box, tested against TileMap collision value 1. Resting on another
 * sprite goes through resolveCollision, and the hero standing on obstacles goes through
 * avoidObstacle. Two static fields are shared by every manager: pendingTarget passes the result of
 * a resolveCollision scan into applyMovement and is reset to -1 afterwards, and selectedIndex
 * holds the obstacle slot the hero rests on.
 */
public final class Creature extends SpriteManager {
    public Creature(boolean active) {
        super(true);
    }
    /**
     * Slot index of the obstacle the hero is resting on, or -1 for none. avoidObstacle sets it on
     * landing or standing. It is cleared only when it still names the obstacle being checked, so
     * checking one obstacle never drops another obstacle's entry. Being static, one value is
     * shared by every Creature manager.
     */
    public static int selectedIndex = -1;
    /**
     * Set in the type 30 branch of beginFrame when the hero takes that tool at frame 9, 48 or 50.
     * Being static, it stays set across every manager and every later frame.
     */
    public static boolean orderIssued = false;
    
    /**
     * Result of the latest resolveCollision call: the collidable's index when it rests on the
     * collector, otherwise -1. Callers scan a manager and stop at the first value that is not -1.
     * applyMovement then reads it, and -1 with zero vertical speed lets a sprite start falling.
     * Callers then reset it to -1, because the static value would otherwise reach the next
     * sprite's applyMovement.
     */
    private static int pendingTarget = -1;

    /**
     * Keeps the hero, slot 0 of GameCanvas.hero, on top of or under an obstacle it overlaps.
     * Vertical speed picks the case: falling lands on the top edge, zero speed checks for exact
     * standing, and rising bumps the head on the bottom edge. Both callers pass this as
     * obstacleMgr, so the getters called on either side read the same slot. The obstacle's top
     * edge throughout is posY + anchorY.
     */
    private void avoidObstacle(Creature obstacleMgr, int obstacleIdx) {
        // Without overlap there is nothing to resolve, and the final else only releases
        // selectedIndex if it named this obstacle.
        if (GameUtil.isPlayerHittingActive(obstacleMgr, obstacleIdx)) {
            if (GameCanvas.hero.getVelocityY(0) > 0) {
                // posY - velocityY is the hero's y one velocity step back. Landing requires that
                // earlier y to be above the top edge, so a hero who overlaps from the side or from
                // below is not pulled up. Example: top edge 200, hero y 205 and speed 8 give 197 <
                // 200, so the hero is snapped to y 200.
                if (GameCanvas.hero.getPosY(0) - GameCanvas.hero.getVelocityY(0) < getPosY(obstacleIdx) + getAnchorY(obstacleIdx)) {
                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getPosX(0), getPosY(obstacleIdx) + getAnchorY(obstacleIdx));
                    // The landing animation follows heroMode, which the tool pickups in beginFrame
                    // set to 0, 1 or -1: mode 0 uses action 6, mode 1 uses 20 and mode -1 uses 14.
                    // Any other mode snaps the position but changes neither the animation nor
                    // selectedIndex.
                    if (GameCanvas.heroMode == 0) {
                        GameCanvas.hero.setAnim(0, 6, 0);
                        selectedIndex = obstacleIdx;
                    } else if (GameCanvas.heroMode == 1) {
                        GameCanvas.hero.setAnim(0, 20, 0);
                        selectedIndex = obstacleIdx;
                    } else if (GameCanvas.heroMode == -1) {
                        GameCanvas.hero.setAnim(0, 14, 0);
                        selectedIndex = obstacleIdx;
                    }
                } else if (selectedIndex == obstacleIdx) {
                    selectedIndex = -1;
                }
            } else if (GameCanvas.hero.getVelocityY(0) == 0) {
                // Standing counts only when the hero's y equals the top edge exactly, which the
                // landing snap produces. A hero one pixel off is treated as not standing, and the
                // selection is dropped below.
                if (GameCanvas.hero.getPosY(0) == getPosY(obstacleIdx) + getAnchorY(obstacleIdx)) {
                    selectedIndex = obstacleIdx;
                    if (GameCanvas.hero.getVelocityX(0) < 0) {
                        // Only type 17 obstacles react to the hero walking off. When moving left,
                        // the hero's left box edge passing the obstacle's left box edge means it
                        // is stepping off that side. Then action 1 goes to 4, action 14 is set
                        // flipped false and action 12 goes to 18.
                        if (obstacleMgr.getTypeId(obstacleIdx) == 17) {
                            if (GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) < getPosX(obstacleIdx) + getAnchorX(obstacleIdx)) {
                                if (GameCanvas.hero.getActionId(0) == 1) {
                                    GameCanvas.hero.setAnim(0, 4, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    GameCanvas.hero.setFlipped(0, false);
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 18, 0);
                                }
                            }
                        }
                    } else if (GameCanvas.hero.getVelocityX(0) > 0) {
                        // Mirror of the left case: the hero's right box edge lies beyond the
                        // obstacle's right box edge while moving right, and action 14 is set
                        // flipped true instead.
                        if (obstacleMgr.getTypeId(obstacleIdx) == 17) {
                            if (GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) + GameCanvas.hero.getBoxWidth(0) > getPosX(obstacleIdx) + getAnchorX(obstacleIdx) + getBoxWidth(obstacleIdx)) {
                                if (GameCanvas.hero.getActionId(0) == 1) {
                                    GameCanvas.hero.setAnim(0, 4, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    GameCanvas.hero.setFlipped(0, true);
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 18, 0);
                                }
                            }
                        }
                    }
                } else if (selectedIndex == obstacleIdx) {
                    selectedIndex = -1;
                }
            } else if (GameCanvas.hero.getVelocityY(0) < 0) {
                // Rising: the hero's y one step back is posY minus a negative speed, so lower on
                // screen. It must have been below the obstacle's bottom edge, posY + anchorY +
                // boxHeight. The hero is then placed one hero box height plus one pixel under that
                // edge. Example: bottom edge 240 and hero box height 30 give y 211.
                if (GameCanvas.hero.getPosY(0) - GameCanvas.hero.getVelocityY(0) > getPosY(obstacleIdx) + getAnchorY(obstacleIdx) + getBoxHeight(obstacleIdx)) {
                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getPosX(0), getPosY(obstacleIdx) + getAnchorY(obstacleIdx) + getBoxHeight(obstacleIdx) - GameCanvas.hero.getBoxHeight(0) + 1);
                    // Head-bump animation: action 5 for modes 0 and -1, action 19 for mode 1.
                    if (GameCanvas.heroMode == 0) {
                        GameCanvas.hero.setAnim(0, 5, 0);
                    } else if (GameCanvas.heroMode == 1) {
                        GameCanvas.hero.setAnim(0, 19, 0);
                    } else if (GameCanvas.heroMode == -1) {
                        GameCanvas.hero.setAnim(0, 5, 0);
                    }
                } else if (selectedIndex == obstacleIdx) {
                    selectedIndex = -1;
                }
            }
            // Facing is skipped only when a type 17 obstacle meets a hero in action 13. Otherwise
            // a hero whose y is below the top edge, beside or under the obstacle, is turned to
            // match its horizontal speed: negative sets flipped false, positive sets true, and
            // zero leaves it.
            if (obstacleMgr.getTypeId(obstacleIdx) != 17 || GameCanvas.hero.getActionId(0) != 13) {
                if (GameCanvas.hero.getPosY(0) > obstacleMgr.getPosY(obstacleIdx) + obstacleMgr.getAnchorY(obstacleIdx)) {
                    if (GameCanvas.hero.getVelocityX(0) < 0) {
                        GameCanvas.hero.setFlipped(0, false);
                    } else if (GameCanvas.hero.getVelocityX(0) > 0) {
                        GameCanvas.hero.setFlipped(0, true);
                    }
                }
            }
        } else if (selectedIndex == obstacleIdx) {
            selectedIndex = -1;
        }
    }
    
    /**
     * Rests one sprite, the collidable, on another, the collector, and writes the outcome to
     * pendingTarget. The collector's top edge is posY + anchorY. The checks follow avoidObstacle
     * but work on any two managers, and they also step the collidable's animation when it lands.
     */
    private void resolveCollision(Creature collidable, int collidableIdx, Creature collector, int collectorIdx) {
        // A freed collector cannot carry anything, so the result is -1 before any overlap test is
        // made.
        if (collector.isFree(collectorIdx)) {
            pendingTarget = -1;
            return;
        }
        if (GameUtil.collidesBoxes(collidable, collidableIdx, collector, collectorIdx)) {
            if (collidable.getVelocityY(collidableIdx) > 0) {
                // This uses <= where avoidObstacle uses <, so a sprite whose previous y was
                // exactly on the top edge still counts as landing.
                if (collidable.getPosY(collidableIdx) - collidable.getVelocityY(collidableIdx) <= collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx)) {
                    // Landing animations: type 2 goes to action 1, and type 14 goes to action 12
                    // with 14 minus its frame number as the third argument (frame 3 gives 11).
                    // Other types step action 1 to 2, 2 to 3, 3 to 4, 4 to 0, 5 to 2 and 6 to 0.
                    // Any other action is left unchanged.
                    if (collidable.getTypeId(collidableIdx) == 2) {
                        collidable.setAnim(collidableIdx, 1, 0);
                    } else if (collidable.getTypeId(collidableIdx) == 14) {
                        pendingTarget = collidableIdx;
                        collidable.setAnim(collidableIdx, 12, 14 - collidable.getFrameNumber(collidableIdx));
                    } else if (collidable.getActionId(collidableIdx) == 1) {
                        collidable.setAnim(collidableIdx, 2, 0);
                    } else if (collidable.getActionId(collidableIdx) == 2) {
                        collidable.setAnim(collidableIdx, 3, 0);
                    } else if (collidable.getActionId(collidableIdx) == 3) {
                        collidable.setAnim(collidableIdx, 4, 0);
                    } else if (collidable.getActionId(collidableIdx) == 4) {
                        collidable.setAnim(collidableIdx, 0, 0);
                    } else if (collidable.getActionId(collidableIdx) == 5) {
                        collidable.setAnim(collidableIdx, 2, 0);
                    } else if (collidable.getActionId(collidableIdx) == 6) {
                        collidable.setAnim(collidableIdx, 0, 0);
                    }
                    // pendingTarget and the snap onto the top edge apply to every type, including
                    // those whose animation was not changed above.
                    pendingTarget = collidableIdx;
                    collidable.setPosition(collidableIdx, collidable.getPosX(collidableIdx), collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx));
                }
            } else if (collidable.getVelocityY(collidableIdx) == 0) {
                // A sprite that is not moving vertically counts as carried when its y lies from
                // the top edge to 5 pixels below it, inclusive. Example: top edge 100 accepts y
                // 100 to 105 and snaps the sprite back to 100. y 106 gives -1, which lets
                // applyMovement start a fall.
                if (collidable.getPosY(collidableIdx) >= collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx) && collidable.getPosY(collidableIdx) <= collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx) + 5) {
                    collidable.setPosition(collidableIdx, collidable.getPosX(collidableIdx), collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx));
                    pendingTarget = collidableIdx;
                } else {
                    System.out.println("pppppppp" + collidableIdx);
                    pendingTarget = -1;
                }
            } else if (collidable.getVelocityY(collidableIdx) < 0) {
                // Rising: unlike avoidObstacle, this tests the collidable's box top (posY +
                // anchorY) one step back against the collector's bottom edge. It then places the
                // collidable just under that edge with one pixel of overlap and sets action 5.
                if (collidable.getPosY(collidableIdx) + collidable.getAnchorY(collidableIdx) - collidable.getVelocityY(collidableIdx) > collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx) + collector.getBoxHeight(collectorIdx)) {
                    collidable.setPosition(collidableIdx, collidable.getPosX(collidableIdx), collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx) + collector.getBoxHeight(collectorIdx) - collidable.getBoxHeight(collidableIdx) + 1);
                    collidable.setAnim(collidableIdx, 5, 0);
                }
            }
            // Side contact is handled only while the collidable's y is below the collector's top
            // edge. For each direction, the leading box edge one step back must still have been
            // outside the collector before the facing is changed: false when coming from the
            // right, true when coming from the left.
            if (collidable.getPosY(collidableIdx) > collector.getPosY(collectorIdx) + collector.getAnchorY(collectorIdx)) {
                if (collidable.getVelocityX(collidableIdx) < 0) {
                    if (collidable.getPosX(collidableIdx) + collidable.getAnchorX(collidableIdx) - collidable.getVelocityX(collidableIdx) > collector.getPosX(collectorIdx) + collector.getAnchorX(collectorIdx) + collector.getBoxWidth(collectorIdx)) {
                        collidable.setFlipped(collidableIdx, false);
                    }
                } else if (collidable.getVelocityX(collidableIdx) > 0) {
                    if (collidable.getPosX(collidableIdx) + collidable.getAnchorX(collidableIdx) + collidable.getBoxWidth(collidableIdx) - collidable.getVelocityX(collidableIdx) < collector.getPosX(collectorIdx) + collector.getAnchorX(collectorIdx)) {
                        collidable.setFlipped(collidableIdx, true);
                    }
                }
            }
        } else {
            // No overlap with this collector gives -1, and the calling scan moves on to the next
            // slot.
            pendingTarget = -1;
        }
    }
    
    /**
     * Turns an object toward the hero and sets action 2 when the hero overlaps it while moving
     * vertically. flipped is true when the hero's x is greater than the object's x, and false
     * otherwise, including when the two are equal.
     */
    private void faceHero(int idx) {
        if (GameCanvas.hero.getVelocityY(0) != 0 && GameUtil.isPlayerHittingActive(this, idx)) {
            if (GameCanvas.hero.getPosX(0) > getPosX(idx)) {
                setFlipped(idx, true);
                setAnim(idx, 2, 0);
            } else {
                setFlipped(idx, false);
                setAnim(idx, 2, 0);
            }
        }
    }
    
    /**
     * Returns true when any of the eight probe methods finds a collision tile; together they test
     * ten points on the box. The argument is a slot index, as idx is elsewhere. The effects branch
     * of beginFrame uses it to replace an effect with a type 101.
     */
    public final boolean isBlocked(int x) {
        if (!hitsTopRight(x)) {
            if (!hitsTopLeft(x)) {
                if (!hitsBottomRight(x)) {
                    if (!hitsBottomLeft(x)) {
                        if (!hitsLeftEdge(x)) {
                            if (!hitsRightEdge(x)) {
                                if (!hitsBottomMiddle(x)) {
                                    if (!hitsTopMiddle(x)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Resolves a sprite against the tile map after it has moved. It first runs the ceiling, floor
     * and standing checks chosen by vertical speed, then the wall checks chosen by horizontal
     * speed. It reads pendingTarget, so callers must run their resolveCollision scan before it and
     * reset pendingTarget after it.
     */
    private void applyMovement(int idx) {
        try {
            if (getVelocityY(idx) < 0) {
                if (getVelocityX(idx) > 0) {
                    // Rising to the right: the head is blocked when top-middle and top-right both
                    // hit, or when a top corner hits while the right edge probes are clear. Only
                    // action 1 reacts, by switching to action 5. The position is not changed here.
                    if (hitsTopMiddle(idx) && hitsTopRight(idx) || !hitsRightEdge(idx) && (hitsTopLeft(idx) || hitsTopRight(idx))) {
                        if (getActionId(idx) == 1) {
                            setAnim(idx, 5, 0);
                        }
                    }
                } else if (getVelocityX(idx) < 0) {
                    // Rising to the left mirrors this, with the left edge probes as the condition
                    // on the corners.
                    if (hitsTopLeft(idx) && hitsTopMiddle(idx) || !hitsLeftEdge(idx) && (hitsTopLeft(idx) || hitsTopRight(idx))) {
                        if (getActionId(idx) == 1) {
                            setAnim(idx, 5, 0);
                        }
                    }
                } else if (hitsTopMiddle(idx) || (!hitsLeftEdge(idx) && hitsTopLeft(idx)) || (!hitsRightEdge(idx) && hitsTopRight(idx))) {
                    if (getActionId(idx) == 1) {
                        setAnim(idx, 5, 0);
                    }
                }
            } else if (getVelocityY(idx) > 0) {
                if (getVelocityX(idx) > 0) {
                    // Falling to the right lands when a bottom corner hits while the right edge
                    // probes are clear, or when a bottom corner hits together with bottom-middle.
                    // The bottom-left corner also counts on its own.
                    if (!hitsRightEdge(idx) && (hitsBottomLeft(idx) || hitsBottomRight(idx)) || (hitsBottomLeft(idx) || hitsBottomRight(idx)) && hitsBottomMiddle(idx) || hitsBottomLeft(idx)) {
                        // Snaps the box bottom onto a tile boundary. The tile index of the box's
                        // bottom y, shifted left by 4 (times 16), gives a pixel y, and anchorY
                        // plus boxHeight are subtracted to get posY. Example: index 12 gives 192,
                        // and with anchorY 4 and boxHeight 20, posY becomes 168.
                        setPosition(idx, getPosX(idx), (TileMap.toTileIndex(getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx)) << 4) - getAnchorY(idx) - getBoxHeight(idx));
                        // Type 2 keeps its animation here. Type 14 goes to action 12 with 14 minus
                        // its frame number, as when landing on a sprite in resolveCollision. Other
                        // types step 1 to 2, 2 to 3, 3 to 4, 4 to 0 and 5 to 2. Action 6 is not in
                        // this chain and changes only when falling straight down.
                        if (getTypeId(idx) != 2) {
                            if (getTypeId(idx) == 14) {
                                setAnim(idx, 12, 14 - getFrameNumber(idx));
                            } else if (getActionId(idx) == 1) {
                                setAnim(idx, 2, 0);
                            } else if (getActionId(idx) == 2) {
                                setAnim(idx, 3, 0);
                            } else if (getActionId(idx) == 3) {
                                setAnim(idx, 4, 0);
                            } else if (getActionId(idx) == 4) {
                                setAnim(idx, 0, 0);
                            } else if (getActionId(idx) == 5) {
                                setAnim(idx, 2, 0);
                            }
                        }
                    }
                } else if (getVelocityX(idx) < 0) {
                    // Falling to the left mirrors falling to the right: a bottom corner counts
                    // while the left edge probes are clear or together with bottom-middle, and the
                    // bottom-right corner counts on its own.
                    if (!hitsLeftEdge(idx) && (hitsBottomLeft(idx) || hitsBottomRight(idx)) || (hitsBottomLeft(idx) || hitsBottomRight(idx)) && hitsBottomMiddle(idx) || hitsBottomRight(idx)) {
                        setPosition(idx, getPosX(idx), (TileMap.toTileIndex(getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx)) << 4) - getAnchorY(idx) - getBoxHeight(idx));
                        if (getTypeId(idx) != 2) {
                            if (getTypeId(idx) == 14) {
                                setAnim(idx, 12, 14 - getFrameNumber(idx));
                            } else if (getActionId(idx) == 1) {
                                setAnim(idx, 2, 0);
                            } else if (getActionId(idx) == 2) {
                                setAnim(idx, 3, 0);
                            } else if (getActionId(idx) == 3) {
                                setAnim(idx, 4, 0);
                            } else if (getActionId(idx) == 4) {
                                setAnim(idx, 0, 0);
                            } else if (getActionId(idx) == 5) {
                                setAnim(idx, 2, 0);
                            }
                        }
                    }
                } else {
                    // Falling straight down lands on any of the three bottom probes. Apart from
                    // the type 14 case, only action 6 changes here, to action 7.
                    if (hitsBottomLeft(idx) || hitsBottomRight(idx) || hitsBottomMiddle(idx)) {
                        setPosition(idx, getPosX(idx), (TileMap.toTileIndex(getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx)) << 4) - getAnchorY(idx) - getBoxHeight(idx));
                        if (getTypeId(idx) != 2) {
                            if (getTypeId(idx) == 14) {
                                setAnim(idx, 12, 14 - getFrameNumber(idx));
                            } else if (getActionId(idx) == 6) {
                                setAnim(idx, 7, 0);
                            }
                        }
                    }
                }
            } else if (pendingTarget == -1) {
                if (!hitsBottomLeft(idx) && !hitsBottomRight(idx) && !hitsBottomMiddle(idx)) {
                    if (getTypeId(idx) == 14) {
                        setAnim(idx, 9, 14 - getFrameNumber(idx));
                    } else if (getActionId(idx) == 0) {
                        setAnim(idx, 6, 0);
                    }
                }
            }
            // Walls when moving left: the sprite is set flipped false if the top-left corner, the
            // left point one pixel above the box bottom, or the left edge probes hit. Otherwise
            // the return leaves the method with the facing unchanged.
            if (getVelocityX(idx) < 0) {
                if (!hitsTopLeft(idx)) {
                    // This point sits one pixel above the point hitsBottomLeft tests, so a tile
                    // that only meets the box bottom is not read as a wall here.
                    if (!isSolidAt(getPosX(idx) + getAnchorX(idx), getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx) - 1)) {
                        if (!hitsLeftEdge(idx)) {
                            return;
                        }
                    }
                }
                setFlipped(idx, false);
            } else if (getVelocityX(idx) > 0) {
                if (!hitsTopRight(idx)) {
                    if (!isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx), getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx) - 1)) {
                        if (!hitsRightEdge(idx)) {
                            return;
                        }
                    }
                }
                setFlipped(idx, true);
            }
        } catch (Exception ex) {
            if (ex.toString().equals("java.lang.ArrayIndexOutOfBoundsException")) {
                setFree(idx, true);
            }
        }
    }
    
    /**
     * Probe points are in pixels. The box starts at posX + anchorX and posY + anchorY and spans
     * boxWidth by boxHeight. This probe is its top-left corner.
     */
    private boolean hitsTopLeft(int idx) {
        return isSolidAt(getPosX(idx) + getAnchorX(idx), getPosY(idx) + getAnchorY(idx));
    }
    
    /**
     * The bottom-left corner lies on the line posY + anchorY + boxHeight. The floor checks and the
     * falling snap in applyMovement use this line.
     */
    private boolean hitsBottomLeft(int idx) {
        return isSolidAt(getPosX(idx) + getAnchorX(idx), getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx));
    }
    
    private boolean hitsTopRight(int idx) {
        return isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx), getPosY(idx) + getAnchorY(idx));
    }
    
    private boolean hitsBottomRight(int idx) {
        return isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx), getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx));
    }
    
    /**
     * Tests two points on the left side, 8 pixels below the top and 8 pixels above the bottom, so
     * the corners themselves are left to the corner probes. With a box 16 high, both points fall
     * on the same y.
     */
    private boolean hitsLeftEdge(int idx) {
        if (!isSolidAt(getPosX(idx) + getAnchorX(idx), getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx) - 8)) {
            if (!isSolidAt(getPosX(idx) + getAnchorX(idx), getPosY(idx) + getAnchorY(idx) + 8)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tests the same two heights on the right side, at x + boxWidth.
     */
    private boolean hitsRightEdge(int idx) {
        if (!isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx), getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx) - 8)) {
            if (!isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx), getPosY(idx) + getAnchorY(idx) + 8)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Integer division places the point at half the width rounded down, so a box 15 wide is probed
     * 7 pixels in.
     */
    private boolean hitsTopMiddle(int idx) {
        return isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx) / 2, getPosY(idx) + getAnchorY(idx));
    }
    
    private boolean hitsBottomMiddle(int idx) {
        return isSolidAt(getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx) / 2, getPosY(idx) + getAnchorY(idx) + getBoxHeight(idx));
    }

    /**
     * A point is solid only when TileMap.getCollision returns 1, and any other value is open.
     * Points with y below 0 and x strictly between 0 and 720 count as open without asking the map.
     * At x 0, x 720 or beyond, the map is still asked for negative y.
     */
    private static boolean isSolidAt(int x, int y) {
        if (y < 0 && x < 720 && x > 0) {
            return false;
        }
        if (TileMap.getCollision(x, y) != 1) {
            return false;
        }
        return true;
    }

    /**
     * Updates one slot for one frame. applyVelocity is called before anything else, whatever the
     * game state. gameState 1 and 8 are the only states with further work, and any failure is
     * caught at the end.
     */
    public final void beginFrame(int idx) {
        applyVelocity(idx);
        try {
            // In gameState 1, mapTools and placedTools take the last else and mapObjects and
            // placedItems take the middle else. Only effects and backgroundObjects reach the
            // innermost tests, and any other manager does nothing further.
            if (GameCanvas.gameState == 1) {
                if (this != GameCanvas.mapTools && this != GameCanvas.placedTools) {
                    if (this != GameCanvas.mapObjects && this != GameCanvas.placedItems) {
                        if (this == GameCanvas.effects) {
                            // In this file, type 101 is the object every other bonus turns into.
                            // Action 1 frees it at once. Otherwise it sets shakeTimer on frame
                            // 1 and frees any special object it overlaps.
                            if (getTypeId(idx) == 101) {
                                if (getActionId(idx) == 1) {
                                    setFree(idx, true);
                                } else {
                                    if (getFrameNumber(idx) == 1) {
                                        GameCanvas.shakeTimer = 1;
                                    }
                                    for (int i = 0; i < GameCanvas.backgroundObjects.capacity(); i++) {
                                        if (GameUtil.collidesBoxes(this, idx, GameCanvas.backgroundObjects, i)) {
                                            GameCanvas.backgroundObjects.setFree(i, true);
                                        }
                                    }
                                }
                            } else {
                                // Any other effect is replaced by a type 101 in action 1 at the
                                // same position when a probe hits a solid tile, or else when it
                                // overlaps any used backgroundObjects slot. spawnSprite is called
                                // on this effects manager, so the replacement stays in effects.
                                // The return stops the scan after the first hit, so at most one
                                // replacement is spawned.
                                try {
                                    if (isBlocked(idx)) {
                                        setFree(idx, true);
                                        spawnSprite(getPosX(idx), getPosY(idx), (short) 101, (byte) 1, (byte) 0, true, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                    } else {
                                        for (int i = 0; i < GameCanvas.backgroundObjects.capacity(); i++) {
                                            if (!GameCanvas.backgroundObjects.isFree(i)) {
                                                if (GameUtil.collidesBoxes(this, idx, GameCanvas.backgroundObjects, i)) {
                                                    setFree(idx, true);
                                                    spawnSprite(getPosX(idx), getPosY(idx), (short) 101, (byte) 1, (byte) 0, true, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    System.out.println(ex.toString());
                                    if (ex.toString().equals("java.lang.ArrayIndexOutOfBoundsException")) {
                                        setFree(idx, true);
                                    }
                                }
                            }
                        } else if (this == GameCanvas.backgroundObjects) {
                            // A freed obstacle can no longer be stood on, so a selectedIndex that
                            // still names it is cleared. A used obstacle runs avoidObstacle to
                            // keep the hero on it.
                            if (isFree(idx)) {
                                if (selectedIndex == idx) {
                                    selectedIndex = -1;
                                }
                            } else {
                                avoidObstacle(this, idx);
                            }
                        }
                    } else {
                        // Type 16 in action 0 reacts to the hero or to a tool. It moves to action
                        // 1, and the touched sprite gets this object's y as its y and this
                        // object's isFacingLeft as its flipped state. The hero takes action 26 and
                        // a tool takes action 8. Tools are tested through attackBoxCollides, and
                        // the action is read again on each loop pass.
                        if (getTypeId(idx) == 16) {
                            if (getActionId(idx) == 0) {
                                if (GameUtil.collidesWithPlayer(this, idx)) {
                                    setAnim(idx, 1, 0);
                                    GameCanvas.hero.setAnim(0, 26, 0);
                                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getPosX(0), getPosY(idx));
                                    GameCanvas.hero.setFlipped(0, isFacingLeft(idx));
                                }
                            }
                            for (int i = 0; i < GameCanvas.mapTools.capacity(); i++) {
                                if (getActionId(idx) == 0) {
                                    if (GameUtil.attackBoxCollides(this, idx, GameCanvas.mapTools, i)) {
                                        setAnim(idx, 1, 0);
                                        GameCanvas.mapTools.setPosition(i, GameCanvas.mapTools.getPosX(i), getPosY(idx));
                                        GameCanvas.mapTools.setFlipped(i, isFacingLeft(idx));
                                        GameCanvas.mapTools.setAnim(i, 8, 0);
                                    }
                                }
                            }
                            for (int j = 0; j < GameCanvas.placedTools.capacity(); j++) {
                                if (getActionId(idx) == 0) {
                                    if (GameUtil.attackBoxCollides(this, idx, GameCanvas.placedTools, j)) {
                                        setAnim(idx, 1, 0);
                                        GameCanvas.placedTools.setFlipped(j, isFacingLeft(idx));
                                        GameCanvas.placedTools.setPosition(j, GameCanvas.placedTools.getPosX(j), getPosY(idx));
                                        GameCanvas.placedTools.setAnim(j, 8, 0);
                                    }
                                }
                            }
                        } else if (getTypeId(idx) == 22) {
                            // Type 22 reacts only to the hero: action 0 goes to 1 on overlap, and
                            // tools and other objects are not checked.
                            if (getActionId(idx) == 0) {
                                if (GameUtil.isPlayerHittingActive(this, idx)) {
                                    setAnim(idx, 1, 0);
                                }
                            }
                        } else if (getTypeId(idx) == 19) {
                            // Type 19 on hero overlap: the hero takes action 10, this slot is
                            // freed, and a type 35 sprite is spawned into cursorObject at its
                            // position.
                            if (GameUtil.isPlayerHittingActive(this, idx)) {
                                GameCanvas.hero.setAnim(0, 10, 0);
                                setFree(idx, true);
                                GameCanvas.cursorObject.spawnSprite(getPosX(idx), getPosY(idx), (short) 35, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                // Setting gameState to -1 makes the remaining beginFrame calls in
                                // this frame skip the play branch.
                                GameCanvas.gameState = -1;
                            }
                        } else if (getTypeId(idx) == 15) {
                            // Type 15 leaves action 0 when the hero overlaps it, or when its box
                            // overlaps a tool slot in either tool manager.
                            if (getActionId(idx) == 0) {
                                if (GameUtil.isPlayerHittingActive(this, idx)) {
                                    setAnim(idx, 1, 0);
                                }
                            }
                            for (int i = 0; i < GameCanvas.mapTools.capacity(); i++) {
                                if (getActionId(idx) == 0) {
                                    if (GameUtil.collidesBoxes(this, idx, GameCanvas.mapTools, i)) {
                                        setAnim(idx, 1, 0);
                                    }
                                }
                            }
                            for (int j = 0; j < GameCanvas.placedTools.capacity(); j++) {
                                if (getActionId(idx) == 0) {
                                    if (GameUtil.collidesBoxes(this, idx, GameCanvas.placedTools, j)) {
                                        setAnim(idx, 1, 0);
                                    }
                                }
                            }
                            // On frame 4 it spawns a type 18 into effects 30 pixels to one side:
                            // kind 1 at x + 30 when isFacingLeft is true, and kind 2 at x - 30
                            // otherwise. The test runs on every update, so each update that finds
                            // frame 4 spawns one.
                            if (getFrameNumber(idx) == 4) {
                                if (isFacingLeft(idx)) {
                                    GameCanvas.effects.spawnSprite(getPosX(idx) + 30, getPosY(idx), (short) 18, (byte) 1, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                } else {
                                    GameCanvas.effects.spawnSprite(getPosX(idx) - 30, getPosY(idx), (short) 18, (byte) 2, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                }
                            }
                        } else if (getTypeId(idx) == 100) {
                            // Type 100 sets every overlapping effect that is not a type 101 to
                            // this object's action plus 2, so action 0 gives 2 and action 1 gives
                            // 3. The type 101 check keeps the replacement effects out of this.
                            for (int k = 0; k < GameCanvas.effects.capacity(); k++) {
                                if (GameCanvas.effects.getTypeId(k) != 101) {
                                    if (GameUtil.collidesBoxes(this, idx, GameCanvas.effects, k)) {
                                        GameCanvas.effects.setAnim(k, getActionId(idx) + 2, 0);
                                    }
                                }
                            }
                        } else if (getTypeId(idx) == 23) {
                            if (getActionId(idx) == 0) {
                                // Type 23 in action 0 switches to action 1 once its position lies
                                // inside the view widened by 15 pixels on each side, with
                                // exclusive bounds. Example: view x 100 and screenWidth 240 accept
                                // posX from 86 to 354.
                                if (getPosX(idx) - TileMap.getViewX() > -15 && getPosX(idx) - TileMap.getViewX() < GameUtil.screenWidth + 15 && getPosY(idx) - TileMap.getViewY() > -15 && getPosY(idx) - TileMap.getViewY() < GameUtil.screenHeight + 15) {
                                    setAnim(idx, 1, 0);
                                }
                            }
                        } else if (getTypeId(idx) == 14) {
                            // Type 14 first looks for a backgroundObjects slot to rest on, then
                            // runs tile collision, then resets pendingTarget. This order lets
                            // applyMovement skip its fall check while the sprite rests on an
                            // obstacle.
                            for (int l = 0; l < GameCanvas.backgroundObjects.capacity(); l++) {
                                resolveCollision(this, idx, GameCanvas.backgroundObjects, l);
                                if (pendingTarget != -1) break;
                            }
                            applyMovement(idx);
                            pendingTarget = -1;
                            // Actions below 9 are moved to action 9, with the old action as the
                            // third argument. Action 13 replaces the sprite with a type 101 in
                            // effects at the same spot.
                            if (getActionId(idx) < 9) {
                                setAnim(idx, 9, getActionId(idx));
                            } else if (getActionId(idx) == 13) {
                                setFree(idx, true);
                                GameCanvas.effects.spawnSprite(getPosX(idx), getPosY(idx), (short) 101, (byte) 1, (byte) 0, true, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                            }
                        } else if (getTypeId(idx) == 17) {
                            // Type 17 in action 0 responds to a hero that overlaps it while the
                            // hero's y is more than 5 pixels below its top edge. A hero in action
                            // 12 is moved to 13, and the object itself goes to action 1 once the
                            // hero shows frame 41.
                            if (getActionId(idx) == 0) {
                                if (GameUtil.isPlayerHittingActive(this, idx) && GameCanvas.hero.getPosY(0) > getPosY(idx) + getAnchorY(idx) + 5) {
                                    if (GameCanvas.hero.getActionId(0) == 12) {
                                        GameCanvas.hero.setAnim(0, 13, 0);
                                    }
                                    if (GameCanvas.hero.getFrameNumber(0) == 41) {
                                        setAnim(idx, 1, 0);
                                    }
                                }
                                // avoidObstacle lets the hero stand on it. The loops let every
                                // tool slot in both tool managers, and mapObjects of types 2 and
                                // 14, rest on it through resolveCollision with this object as the
                                // collector.
                                avoidObstacle(this, idx);
                                for (int i = 0; i < GameCanvas.mapTools.capacity(); i++) {
                                    resolveCollision(GameCanvas.mapTools, i, this, idx);
                                }
                                for (int j = 0; j < GameCanvas.placedTools.capacity(); j++) {
                                    resolveCollision(GameCanvas.placedTools, j, this, idx);
                                }
                                for (int m = 0; m < GameCanvas.mapObjects.capacity(); m++) {
                                    if (GameCanvas.mapObjects.getTypeId(m) == 2 || GameCanvas.mapObjects.getTypeId(m) == 14) {
                                        resolveCollision(GameCanvas.mapObjects, m, this, idx);
                                    }
                                }
                            } else if (getFrameNumber(idx) == 7) {
                                setFree(idx, true);
                            }
                        } else if (getTypeId(idx) == 1) {
                            if (getActionId(idx) == 0) {
                                // The hero triggers it only while failCounter is 0. orderIssued
                                // starts action 3 no matter what the hero does, and in this file
                                // it is only ever set to true.
                                if (GameUtil.isPlayerHittingActive(this, idx) && GameCanvas.failCounter == 0) {
                                    setAnim(idx, 1, 0);
                                }
                                if (orderIssued) {
                                    setAnim(idx, 3, 0);
                                }
                            } else if (getActionId(idx) == 1) {
                                // In action 1, the hero's slot 0 in GameCanvas.hero is freed if
                                // the hero overlaps it while this object is on frame 6 or 7.
                                if (GameUtil.isPlayerHittingActive(this, idx)) {
                                    if (getFrameNumber(idx) == 6 || getFrameNumber(idx) == 7) {
                                        GameCanvas.hero.setFree(0, true);
                                    }
                                }
                            }
                        } else if (getTypeId(idx) == 2) {
                            // Type 2 rests on backgroundObjects like the others but does not call
                            // applyMovement. Its floor handling is the probe checks further down,
                            // which change actions without snapping the position.
                            for (int m = 0; m < GameCanvas.backgroundObjects.capacity(); m++) {
                                resolveCollision(this, idx, GameCanvas.backgroundObjects, m);
                                if (pendingTarget != -1) break;
                            }
                            // Action 0 is moved to 1 whenever gameState is 1, and any other action
                            // is set back to 0 when gameState is not 1.
                            if (getActionId(idx) == 0 && GameCanvas.gameState == 1) {
                                setAnim(idx, 1, 0);
                            } else if (getActionId(idx) != 0 && GameCanvas.gameState != 1) {
                                setAnim(idx, 0, 0);
                            }
                            // Action 1 goes to 2 when the hero's box, or the attack box test
                            // against any used tool, meets it.
                            if (getActionId(idx) == 1) {
                                if (GameUtil.collidesWithPlayer(this, idx)) {
                                    setAnim(idx, 2, 0);
                                }
                                for (int i = 0; i < GameCanvas.mapTools.capacity(); i++) {
                                    if (!GameCanvas.mapTools.isFree(i)) {
                                        if (GameUtil.attackBoxCollides(this, idx, GameCanvas.mapTools, i)) {
                                            setAnim(idx, 2, 0);
                                        }
                                    }
                                }
                                for (int j = 0; j < GameCanvas.placedTools.capacity(); j++) {
                                    if (!GameCanvas.placedTools.isFree(j)) {
                                        if (GameUtil.attackBoxCollides(this, idx, GameCanvas.placedTools, j)) {
                                            setAnim(idx, 2, 0);
                                        }
                                    }
                                }
                            } else if (getActionId(idx) == 2) {
                                // Action 2 acts only on its frame 7. The hero is put in action 3,
                                // and each overlapped used tool gets this object's isFacingLeft as
                                // its flipped state and action 1. Each change happens only if the
                                // sprite is not already in that action, so repeated updates on
                                // frame 7 do not call setAnim again.
                                if (getFrameNumber(idx) == 7) {
                                    if (GameUtil.collidesWithPlayer(this, idx)) {
                                        if (GameCanvas.hero.getActionId(0) != 3) {
                                            GameCanvas.hero.setAnim(0, 3, 0);
                                        }
                                    }
                                }
                                for (int j = 0; j < GameCanvas.mapTools.capacity(); j++) {
                                    if (!GameCanvas.mapTools.isFree(j)) {
                                        if (getFrameNumber(idx) == 7) {
                                            if (GameUtil.attackBoxCollides(this, idx, GameCanvas.mapTools, j)) {
                                                GameCanvas.mapTools.setFlipped(j, isFacingLeft(idx));
                                                if (GameCanvas.mapTools.getActionId(j) != 1) {
                                                    GameCanvas.mapTools.setAnim(j, 1, 0);
                                                }
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < GameCanvas.placedTools.capacity(); i++) {
                                    if (!GameCanvas.placedTools.isFree(i)) {
                                        if (getFrameNumber(idx) == 7) {
                                            if (GameUtil.attackBoxCollides(this, idx, GameCanvas.placedTools, i)) {
                                                GameCanvas.placedTools.setFlipped(i, isFacingLeft(idx));
                                                if (GameCanvas.placedTools.getActionId(i) != 1) {
                                                    GameCanvas.placedTools.setAnim(i, 1, 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Falling onto any bottom probe sets action 1. With zero vertical
                            // speed and no carrying obstacle, clear bottom probes set action 3.
                            // When the bottom corner on the side it is moving toward is clear, it
                            // is flipped that way: true to the right, false to the left.
                            if (getVelocityY(idx) > 0) {
                                if (hitsBottomLeft(idx) || hitsBottomRight(idx) || hitsBottomMiddle(idx)) {
                                    setAnim(idx, 1, 0);
                                }
                            } else if (pendingTarget == -1) {
                                if (!hitsBottomLeft(idx) && !hitsBottomRight(idx) && !hitsBottomMiddle(idx)) {
                                    setAnim(idx, 3, 0);
                                }
                                if (getVelocityX(idx) > 0) {
                                    if (!hitsBottomRight(idx)) {
                                        setFlipped(idx, true);
                                    }
                                } else if (getVelocityX(idx) < 0) {
                                    if (!hitsBottomLeft(idx)) {
                                        setFlipped(idx, false);
                                    }
                                }
                            }
                            // pendingTarget is reset only after the probe checks above, which read
                            // it.
                            pendingTarget = -1;
                        }
                    }
                } else {
                    // Tool types 10, 11, 12, 30 and 13 share one sequence. Each rests on
                    // backgroundObjects, faces the hero, runs tile collision and resets
                    // pendingTarget, and then reacts to the hero while in action 0.
                    if (getTypeId(idx) == 10) {
                        for (int i = 0; i < GameCanvas.backgroundObjects.capacity(); i++) {
                            resolveCollision(this, idx, GameCanvas.backgroundObjects, i);
                            if (pendingTarget != -1) break;
                        }
                        faceHero(idx);
                        applyMovement(idx);
                        pendingTarget = -1;
                        // On hero overlap, hero action 1 goes to 2, 12 goes to 17 and 14 goes to
                        // 16. Otherwise, hero frame 9, 48 or 50 takes the tool, and for type 10
                        // that sets heroMode 1 and next action 12.
                        if (getActionId(idx) == 0) {
                            if (GameUtil.isPlayerHittingActive(this, idx)) {
                                if (GameCanvas.hero.getActionId(0) == 1) {
                                    GameCanvas.hero.setAnim(0, 2, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 17, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    GameCanvas.hero.setAnim(0, 16, 0);
                                } else if (GameCanvas.hero.getFrameNumber(0) == 9 || GameCanvas.hero.getFrameNumber(0) == 48 || GameCanvas.hero.getFrameNumber(0) == 50) {
                                    // Taking the tool frees this slot and sets heroMode, which
                                    // avoidObstacle uses to pick the hero's animations. It queues
                                    // the hero's next action, releases hero slot 1 if it is in
                                    // use, and spawns a type 102 of kind 5 into the hero manager
                                    // at the hero's position.
                                    setFree(idx, true);
                                    GameCanvas.heroMode = 1;
                                    GameCanvas.hero.setNextAction(0, (byte) 12);
                                    if (!GameCanvas.hero.isFree(1)) {
                                        GameCanvas.hero.setFree(1, true);
                                    }
                                    GameCanvas.hero.spawnSprite(GameCanvas.hero.getPosX(0), GameCanvas.hero.getPosY(0), (short) 102, (byte) 5, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                }
                            }
                        }
                    } else if (getTypeId(idx) == 11) {
                        // Type 11 repeats the type 10 sequence, but taking it sets heroMode -1 and
                        // next action 14.
                        for (int j = 0; j < GameCanvas.backgroundObjects.capacity(); j++) {
                            resolveCollision(this, idx, GameCanvas.backgroundObjects, j);
                            if (pendingTarget != -1) break;
                        }
                        faceHero(idx);
                        applyMovement(idx);
                        pendingTarget = -1;
                        if (getActionId(idx) == 0) {
                            if (GameUtil.isPlayerHittingActive(this, idx)) {
                                if (GameCanvas.hero.getActionId(0) == 1) {
                                    GameCanvas.hero.setAnim(0, 2, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 17, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    GameCanvas.hero.setAnim(0, 16, 0);
                                } else if (GameCanvas.hero.getFrameNumber(0) == 9 || GameCanvas.hero.getFrameNumber(0) == 48 || GameCanvas.hero.getFrameNumber(0) == 50) {
                                    setFree(idx, true);
                                    GameCanvas.heroMode = -1;
                                    GameCanvas.hero.setNextAction(0, (byte) 14);
                                    if (!GameCanvas.hero.isFree(1)) {
                                        GameCanvas.hero.setFree(1, true);
                                    }
                                    GameCanvas.hero.spawnSprite(GameCanvas.hero.getPosX(0), GameCanvas.hero.getPosY(0), (short) 102, (byte) 5, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                }
                            }
                        }
                    } else if (getTypeId(idx) == 12) {
                        // Type 12 repeats the same sequence, with heroMode 0 and next action 1.
                        for (int k = 0; k < GameCanvas.backgroundObjects.capacity(); k++) {
                            resolveCollision(this, idx, GameCanvas.backgroundObjects, k);
                            if (pendingTarget != -1) break;
                        }
                        faceHero(idx);
                        applyMovement(idx);
                        pendingTarget = -1;
                        if (getActionId(idx) == 0) {
                            if (GameUtil.isPlayerHittingActive(this, idx)) {
                                if (GameCanvas.hero.getActionId(0) == 1) {
                                    GameCanvas.hero.setAnim(0, 2, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 17, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    GameCanvas.hero.setAnim(0, 16, 0);
                                } else if (GameCanvas.hero.getFrameNumber(0) == 9 || GameCanvas.hero.getFrameNumber(0) == 48 || GameCanvas.hero.getFrameNumber(0) == 50) {
                                    setFree(idx, true);
                                    GameCanvas.heroMode = 0;
                                    GameCanvas.hero.setNextAction(0, (byte) 1);
                                    if (!GameCanvas.hero.isFree(1)) {
                                        GameCanvas.hero.setFree(1, true);
                                    }
                                    GameCanvas.hero.spawnSprite(GameCanvas.hero.getPosX(0), GameCanvas.hero.getPosY(0), (short) 102, (byte) 5, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                }
                            }
                        }
                    } else if (getTypeId(idx) == 30) {
                        // Type 30 differs only in the take step. Each hero frame picks its own
                        // next action (9 gives 1, 48 gives 14, 50 gives 12), heroMode is left as
                        // it is, no type 102 is spawned, and orderIssued is set.
                        for (int i = 0; i < GameCanvas.backgroundObjects.capacity(); i++) {
                            resolveCollision(this, idx, GameCanvas.backgroundObjects, i);
                            if (pendingTarget != -1) break;
                        }
                        faceHero(idx);
                        applyMovement(idx);
                        pendingTarget = -1;
                        if (getActionId(idx) == 0) {
                            if (GameUtil.isPlayerHittingActive(this, idx)) {
                                if (GameCanvas.hero.getActionId(0) == 1) {
                                    GameCanvas.hero.setAnim(0, 2, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 17, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    GameCanvas.hero.setAnim(0, 16, 0);
                                } else if (GameCanvas.hero.getFrameNumber(0) == 9) {
                                    setFree(idx, true);
                                    GameCanvas.hero.setNextAction(0, (byte) 1);
                                    orderIssued = true;
                                } else if (GameCanvas.hero.getFrameNumber(0) == 48) {
                                    setFree(idx, true);
                                    GameCanvas.hero.setNextAction(0, (byte) 14);
                                    orderIssued = true;
                                } else if (GameCanvas.hero.getFrameNumber(0) == 50) {
                                    setFree(idx, true);
                                    GameCanvas.hero.setNextAction(0, (byte) 12);
                                    orderIssued = true;
                                }
                            }
                        }
                    } else if (getTypeId(idx) == 13) {
                        for (int i = 0; i < GameCanvas.backgroundObjects.capacity(); i++) {
                            resolveCollision(this, idx, GameCanvas.backgroundObjects, i);
                            if (pendingTarget != -1) break;
                        }
                        faceHero(idx);
                        applyMovement(idx);
                        pendingTarget = -1;
                        if (getActionId(idx) == 0) {
                            if (GameUtil.isPlayerHittingActive(this, idx)) {
                                // In heroMode 0, a hero moving right is turned (flipped true) when
                                // this object's right edge probes hit a tile. Otherwise it pushes
                                // the object so the object's left box edge sits one pixel past the
                                // hero's right box edge. Example: hero x 100, anchorX -8 and width
                                // 16 give a right edge of 108. With this anchorX -6, the new x is
                                // 115 and the left edge is 109.
                                if (GameCanvas.heroMode == 0) {
                                    if (GameCanvas.hero.getVelocityX(0) > 0) {
                                        if (hitsRightEdge(idx)) {
                                            GameCanvas.hero.setFlipped(0, true);
                                        } else {
                                            setPosition(idx, GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) + GameCanvas.hero.getBoxWidth(0) - getAnchorX(idx) + 1, getPosY(idx));
                                        }
                                    } else if (GameCanvas.hero.getVelocityX(0) < 0) {
                                        if (hitsLeftEdge(idx)) {
                                            GameCanvas.hero.setFlipped(0, false);
                                        } else {
                                            setPosition(idx, GameCanvas.hero.getPosX(0) + GameCanvas.hero.getAnchorX(0) - getAnchorX(idx) - getBoxWidth(idx) - 1, getPosY(idx));
                                        }
                                    }
                                } else if (GameCanvas.hero.getActionId(0) == 12) {
                                    GameCanvas.hero.setAnim(0, 17, 0);
                                } else if (GameCanvas.hero.getActionId(0) == 14) {
                                    if (GameCanvas.hero.getVelocityX(0) > 0) {
                                        GameCanvas.hero.setFlipped(0, true);
                                    } else {
                                        GameCanvas.hero.setFlipped(0, false);
                                    }
                                } else if (GameCanvas.hero.getFrameNumber(0) == 9 || GameCanvas.hero.getFrameNumber(0) == 48 || GameCanvas.hero.getFrameNumber(0) == 50) {
                                    setFree(idx, true);
                                    GameCanvas.heroMode = 0;
                                    GameCanvas.hero.setNextAction(0, (byte) 1);
                                    if (!GameCanvas.hero.isFree(1)) {
                                        GameCanvas.hero.setFree(1, true);
                                    }
                                    GameCanvas.hero.spawnSprite(GameCanvas.hero.getPosX(0), GameCanvas.hero.getPosY(0), (short) 102, (byte) 5, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                                }
                            }
                        }
                        // Every used tool overlapping this one is handled, except this slot itself
                        // when this object's own manager is the one scanned. While this is in
                        // action 0, the tool is pushed one pixel past the nearer side. Otherwise
                        // the tool gets action 3, and flipped true when this object's x is greater
                        // than or equal to the tool's x, false when smaller.
                        for (int m = 0; m < GameCanvas.mapTools.capacity(); m++) {
                            if (!GameCanvas.mapTools.isFree(m)) {
                                if (this != GameCanvas.mapTools || m != idx) {
                                    if (GameUtil.collidesBoxes(this, idx, GameCanvas.mapTools, m)) {
                                        if (getActionId(idx) == 0) {
                                            if (getPosX(idx) < GameCanvas.mapTools.getPosX(m)) {
                                                // Example: this x 50, anchorX 0, width 16 and tool
                                                // anchorX -4 put the tool at 71, so its left edge 67
                                                // is one pixel past this box's right edge 66.
                                                GameCanvas.mapTools.setPosition(m, getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx) - GameCanvas.mapTools.getAnchorX(m) + 1, GameCanvas.mapTools.getPosY(m));
                                            } else {
                                                GameCanvas.mapTools.setPosition(m, (getPosX(idx) + getAnchorX(idx)) - GameCanvas.mapTools.getAnchorX(m) - GameCanvas.mapTools.getBoxWidth(m) - 1, GameCanvas.mapTools.getPosY(m));
                                            }
                                        } else if (getPosX(idx) >= GameCanvas.mapTools.getPosX(m)) {
                                            GameCanvas.mapTools.setFlipped(m, true);
                                            GameCanvas.mapTools.setAnim(m, 3, 0);
                                        } else {
                                            GameCanvas.mapTools.setFlipped(m, false);
                                            GameCanvas.mapTools.setAnim(m, 3, 0);
                                        }
                                    }
                                }
                            }
                        }
                        // Applies the same push or knock rule to every used placedTools slot.
                        for (int j = 0; j < GameCanvas.placedTools.capacity(); j++) {
                            if (!GameCanvas.placedTools.isFree(j)) {
                                if (this != GameCanvas.placedTools || j != idx) {
                                    if (GameUtil.collidesBoxes(this, idx, GameCanvas.placedTools, j)) {
                                        if (getActionId(idx) == 0) {
                                            if (getPosX(idx) < GameCanvas.placedTools.getPosX(j)) {
                                                GameCanvas.placedTools.setPosition(j, getPosX(idx) + getAnchorX(idx) + getBoxWidth(idx) - GameCanvas.placedTools.getAnchorX(j) + 1, GameCanvas.placedTools.getPosY(j));
                                            } else {
                                                GameCanvas.placedTools.setPosition(j, (getPosX(idx) + getAnchorX(idx)) - GameCanvas.placedTools.getAnchorX(j) - GameCanvas.placedTools.getBoxWidth(j) - 1, GameCanvas.placedTools.getPosY(j));
                                            }
                                        } else if (getPosX(idx) >= GameCanvas.placedTools.getPosX(j)) {
                                            GameCanvas.placedTools.setFlipped(j, true);
                                            GameCanvas.placedTools.setAnim(j, 3, 0);
                                        } else {
                                            GameCanvas.placedTools.setFlipped(j, false);
                                            GameCanvas.placedTools.setAnim(j, 3, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (GameCanvas.gameState == 8) {
                // Pick-up mode: holding key 5 with the cursor over a hover or block object moves
                // it into cursorObject. Type, kind, facing and offsets are copied, and the object's
                // slot is freed.
                if (this == GameCanvas.placedTools || this == GameCanvas.placedItems) {
                    // softKeyPressed is cleared after a pick so the same press cannot pick another
                    // object later in the frame. gameState 6 stops the pick-up branch for the
                    // slots updated after this one, since that branch tests for 8.
                    if (GameCanvas.softKeyPressed == GameUtil.keyFire) {
                        if (GameUtil.isCursorInBox(this, idx)) {
                            GameCanvas.cursorObject.spawnSprite(getPosX(idx), getPosY(idx), getTypeId(idx), getSpriteKind(idx), (byte) 0, isFacingLeft(idx), (byte) 0, (byte) 0, getOffsetX(idx), getOffsetY(idx));
                            setFree(idx, true);
                            GameCanvas.softKeyPressed = 0;
                            GameCanvas.gameState = 6;
                            // selectedTool is 7 for type 100. Other types give the type in
                            // cursorObject slot 0 minus 10, so type 13 gives 3.
                            if (getTypeId(idx) == 100) {
                                GameCanvas.selectedTool = (byte) 7;
                            } else {
                                GameCanvas.selectedTool = (byte) (GameCanvas.cursorObject.getTypeId(0) - 10);
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure anywhere in the frame update frees the slot only when the exception text
            // is exactly the class name. Other exceptions leave the slot as it was and are not
            // reported.
            if (ex.toString().equals("java.lang.ArrayIndexOutOfBoundsException")) {
                setFree(idx, true);
            }
        }
    }
}
