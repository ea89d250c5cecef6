import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// === Orientação (MIDP / J2ME) ===
// Esta classe é o "renderizador de mapa/tiles" do jogo.
// Ela faz:
// 1) carregar mapa + definição de tiles (ResourceLoader)
// 2) renderizar tiles num buffer (Image) para scroll suave
// 3) desenhar o buffer na tela, aplicando offset do scroll em nível de pixel
// 4) carregar entidades (inimigos/obstáculos/itens) no SpriteManager
//
// Estratégia de "buffer de tiles": renderiza um pedaço do mapa num Image e reaproveita,
// redesenhando só as linhas/colunas que entram quando a câmera muda de tile.

public final class TileMap {

    // =========================
    // CÂMERA / SCROLL
    // =========================
    // scrollX/scrollY: deslocamento da CÂMERA em pixels (mundo -> tela).
    // Conceito: coordenada de mundo (X, Y) gigante; tela mostra só uma janela.
    // Se scrollX = 100, então um objeto em worldX=120 vai aparecer em screenX=20.
    //
    // tileRow/tileCol: índice do tile que está no canto superior esquerdo do "buffer".
    private static int scrollX, scrollY;

    // velocidades de scroll (usadas em updateScroll).
    private static int speedX, speedY;

    // =========================
    // TILES / MAPA
    // =========================
    // tileSize: tamanho padrão do tile (16x16 pixels aqui).
    private static int tileSize;

    // tileRow/tileCol: tile âncora do buffer.
    private static int tileRow, tileCol;

    // mapRows/mapCols: dimensões do mapa em tiles.
    // layerCount: quantas camadas existem.
    private static int mapRows, mapCols, layerCount;

    // tile (coluna/linha) em que a câmera está, calculado em paintMap.
    private static int tileX,tileY;

    // offset do scroll em pixels dentro do tile atual.
    // Se scrollX = 35 e tileSize=16 => tileIndex=2 e offsetX=3.
    // Isso é o essencial do "scroll suave": SEMPRE desenha usando -offset.
    private static int offsetX, offsetY;

    // index interno de tile do mapa (usado intensamente).
    private static short tileId;

    // =========================
    // IMAGENS / BUFFER
    // =========================
    // tileSet: sprite sheet de todos os tiles.
    // buffer: "janela renderizada" (um pouco maior que a tela) contendo tiles prontos.
    private static Image tileSet, buffer;

    // bufferGt: Graphics do buffer para desenhar tiles dentro do Image (offscreen).
    private static Graphics bufferGt;

    // =========================
    // DADOS DE MAPA (vindos do ResourceLoader)
    // =========================
    // Map[layer][row][col] = tileId (0 = vazio).
    protected static byte Map[][][];

    // collision[row][col]: valor de colisão de cada tile.
    protected static byte collision[][];

    // tileSrcX/tileSrcY: coordenadas no tileSet para cada tile id.
    protected static short tileSrcX[], tileSrcY[];

    // viewTileX/viewTileY: tile onde "começar" a renderizar/centralizar a câmera no mapa.
    protected static int viewTileX,viewTileY;

    // =========================
    // TAMANHOS
    // =========================
    // viewWidth/viewHeight: tamanho visível da câmera.
    // bufferWidth/bufferHeight: tamanho real do Image buffer (maior ou igual à view, alinhado em tiles).
    private static short viewWidth, viewHeight, bufferWidth, bufferHeight;

    // quantos tiles (linhas/colunas) cabem no buffer.
    private static byte bufferTileRows, bufferTileCols;

    // âncora do mapa (só zerada no construtor).
    private static int anchorX,anchorY;

    // largura/altura passadas ao construtor (em pixels).
    private static int mapWidth,mapHeight;

    // =========================
    // CONSTRUTOR
    // =========================
    public TileMap(int wid,int hei,int numTile){
        // wid/hei: tamanho da VIEW (tela do jogador)
        // numTile: não é usado aqui.

        speedX=speedY=scrollX=scrollY=0; // câmera começa parada na origem do mundo.

        // view
        viewWidth=(short)wid;
        viewHeight=(short)hei;

        // padrão do projeto
        tileSize=16;

        // calcula quantos tiles o buffer precisa para cobrir a view,
        // com tiles extras para quando o scroll está no meio de um tile.
        bufferTileRows=(byte)((hei%tileSize==0)?hei/tileSize+1:hei/tileSize+2);
        // Extra tiles let a view scrolled mid-tile stay fully covered: one extra when the size
        // divides evenly by 16, two otherwise. A 320 px height gives 20+1=21 rows and 100 px gives
        // 6+2=8. The byte cast holds only while a dimension yields at most 127 tiles.
        bufferTileCols=(byte)((wid%tileSize==0)?wid/tileSize+1:wid/tileSize+2);

        // buffer final (em pixels)
        bufferWidth=(short)(bufferTileCols<<4);   // (bufferTileCols*16)
        // The shift by 4 equals multiplying by tileSize only while tileSize is 16. The mask in
        // paintMap also needs tileSize to be a power of two.
        bufferHeight=(short)(bufferTileRows<<4);

        // Cria Image offscreen
        buffer=Image.createImage(bufferWidth,bufferHeight);
        // renderTiles draws through bufferGt, so this constructor must run before loadMap or
        // scrollTo.
        bufferGt=buffer.getGraphics();

        anchorX=0;anchorY=0;

        // guarda o tamanho da view
        mapWidth=wid;
        mapHeight=hei;
    }

    public static final int getMapWidth(){return mapWidth;}
    public static final int getMapHeight(){return mapHeight;}

    // Scrolla para uma posição X/Y (pixel no mapa).
    public static final void scrollTo(int x,int y){
        scrollX=x; scrollY=y;

        // Converte câmera (pixels) -> tile anchor (tileRow/tileCol) para reconstruir o buffer.
        tileRow=scrollY/tileSize;
        // The anchor comes from the same division paintMap uses, so the next paint sees no tile
        // change and redraws nothing extra.
        tileCol=scrollX/tileSize;

        // Renderiza o buffer inteiro (todas as linhas e colunas).
        renderTiles(tileRow,tileCol,0,bufferTileRows,0,bufferTileCols);
    }

    // Carrega um mapa e prepara o buffer inicial.
    public static final void loadMap(String mapName){
        viewTileX=viewTileY=0;

        // Loader lê o arquivo do mapa e monta Map[], collision[] etc
        ResourceLoader.loadMap(mapName);
        // The loader must fill Map before Map.length and Map[0] are read below. At least one layer
        // is needed, and every layer is taken to have the size of layer 0.
        ResourceLoader.loadTiles();

        // tileSet (sprite sheet de tiles)
        tileSet=ResourceLoader.loadTileImage();

        // força GC
        System.gc();

        // layerCount = quantas camadas
        layerCount=Map.length;

        // dimensões do mapa em tiles
        mapRows=Map[0].length;
        mapCols=Map[0][0].length;

        // Escolhe coluna (g) e linha (h) iniciais, limitadas às bordas do mapa.
        int g=(viewTileY-2<0)?2:viewTileY;
        g=(viewTileY+bufferTileCols-2>Map[0][0].length)?Map[0][0].length-bufferTileCols+3:g;

        int h=(viewTileX-bufferTileRows+2<0)?bufferTileRows-2:viewTileX;
        h=(viewTileX+bufferTileRows-2>Map[0].length)?Map[0].length-1:h;

        // Define tile âncora do buffer (canto superior esquerdo do buffer conceitual)
        tileRow=(short)(h-(bufferTileRows-2));
        tileCol=(short)(g-2);

        // Converte para pixels da câmera
        scrollX=tileCol*tileSize;
        // Scroll is set to the anchor tile's pixel origin, so offsets start at 0 and the first
        // paintMap finds tileX==tileCol and tileY==tileRow.
        scrollY=tileRow*tileSize;

        // Renderiza o buffer inteiro a partir do tile âncora
        renderTiles(tileRow,tileCol,0,bufferTileRows,0,bufferTileCols);
    }

    // Carrega entidades do mapa e coloca no SpriteManager correto.
    // - Cada sprite tem um tipo (CHARACTER/MONSTER/OBJECT)
    public static final void loadEntities(String name, SpriteManager CHARACTER, SpriteManager MONSTER, SpriteManager OBJECT){
        // Obstacles load first. The sprite header read next starts with three 16-bit little-endian
        // counts: the low byte is masked and the high byte kept signed, so n[0]=0x2C, n[1]=0x01
        // gives 300.
        ResourceLoader.loadObstacles(name);

        // bytes 0-5: contagens (little-endian) de CHARACTER, MONSTER e OBJECT
        byte n[]=ResourceLoader.loadSprite();

        // Números de sprites por tipo
        short cnC=(short)(n[1]<<8|(n[0]&0xFF));
        short cnM=(short)(n[3]<<8|(n[2]&0xFF));
        short cnO=(short)(n[5]<<8|(n[4]&0xFF));

        // Aloca listas
        CHARACTER.allocate(cnC);
        MONSTER.allocate(cnM);
        OBJECT.allocate(cnO);

        // Lê entradas de sprites (cada entrada é um "source sprite" no mapa)
        for (int g = 0; g < cnC+cnM+cnO; g++) {
            // One record is read per count across all three lists, so every record is consumed
            // even when its type is not 0, 1 or 2.
            byte cs[]=ResourceLoader.readNextSprite();

            // Each 16-bit field is stored low byte first. Record bytes not read here are ignored.
            short posX=(short)(cs[1]<<8|(cs[0]&0xFF));
            short posY=(short)(cs[3]<<8|(cs[2]&0xFF));
            byte t0=cs[4];        // tipo do Character no mapa (0/1/2)
            short kind=(short)(cs[6]<<8|(cs[5]&0xFF));
            short vx=(short)(cs[8]<<8|(cs[7]&0xFF));
            short group=(short)(cs[10]<<8|(cs[9]&0xFF));
            short ay=(short)(cs[12]<<8|(cs[11]&0xFF));

            short id=(short)(cs[34]<<8|(cs[33]&0xFF)); // id do personagem (para CharacterSprites.findFrame)

            byte offX=cs[42];
            byte offY=cs[43];

            // Busca a definição do frame e as ações do sprite.
            // Isso NÃO carrega imagem aqui; apenas prepara informações.
            byte cfi[]=CharacterSprites.findFrame(id,kind);
            // getActionIds uses the index left by findFrame, so these two calls must stay in this
            // order. If no frame matches, cfi is all zeros.
            short src[]=CharacterSprites.getActionIds();

            // Agora escolhe a lista destino pelo tipo do sprite
            switch (t0) {
                // A type outside 0..2 matches no case, and the entity is dropped.
                case 0:
                    CHARACTER.addSprite(cfi[2],posX,posY,id,(byte)kind,vx,group,ay,cfi[0],cfi[1],cfi[3],src,offX,offY);
                    break;
                case 1:
                    MONSTER.addSprite(cfi[2],posX,posY,id,(byte)kind,vx,group,ay,cfi[0],cfi[1],cfi[3],src,offX,offY);
                    break;
                case 2:
                    OBJECT.addSprite(cfi[2],posX,posY,id,(byte)kind,vx,group,ay,cfi[0],cfi[1],cfi[3],src,offX,offY);
                    break;
            }
        }
    }

    // Atualiza scroll baseado em speedX/speedY.
    public static final void updateScroll(){
        if(speedX!=0){
            scrollX=(scrollX+speedX>0)?scrollX+speedX:0;
            // Clamping keeps scrollX in 0..mapCols*16-viewWidth. A 50-column map with a 240 px
            // view tops out at 800-240=560.
            scrollX=(scrollX+viewWidth>mapCols*tileSize)?mapCols*tileSize-viewWidth:scrollX;
        }
        if(speedY!=0){
            scrollY=(scrollY+speedY>0)?scrollY+speedY:0;
            scrollY=(scrollY+viewHeight>mapRows*tileSize)?mapRows*tileSize-viewHeight:scrollY;
        }
    }

    // Desenha o mapa na tela a partir do buffer, aplicando offset suave.
    // Esse é o coração do "scroll suave".
    public static final void paintMap(Graphics g){
        try{
            long px=scrollX;
            long py=scrollY;

            // tileIndex e offset do scroll (pixel dentro do tile)
            tileX=(int)(px/tileSize);
            tileY=(int)(py/tileSize);

            tileY=(tileY<0)?0:tileY;
            tileX=(tileX<0)?0:tileX;

            // offsetX/offsetY: quanto já andou dentro do tile atual.
            // tileSize-1 funciona como máscara porque tileSize é potência de 2 (16 => 15 = 0b1111).
            offsetX=(int)(scrollX&(tileSize-1));
            offsetY=(int)(scrollY&(tileSize-1));

            // Estratégia do buffer:
            // Quando a câmera muda de tile, trocamos linhas/colunas do buffer para manter o "mundo em volta".
            if(tileY!=tileRow||tileX!=tileCol){
                // novo tile âncora
                int h=tileY;
                // Only a change of exactly one tile per frame refreshes a row or column here. A
                // longer jump in one frame needs scrollTo, which redraws the whole buffer.
                int i=tileX;

                // Atualiza linhas conforme direção
                switch(-(h-tileRow)){
                    // One tile down: the new bottom row (map row h+bufferTileRows-1) overwrites
                    // the ring slot the old top row held.
                    case -1:
                        renderTiles(h,i,bufferTileRows-1,bufferTileRows, 0,bufferTileCols);
                        break;
                    // One tile up: the new top row h overwrites the slot of the old bottom row.
                    case  1:
                        renderTiles(h,i,0,1, 0,bufferTileCols);
                        break;
                }
                // tileRow is updated before the column pass, so column strips are drawn from the
                // new row anchor across all buffer rows.
                tileRow=h;

                // Atualiza colunas conforme direção
                switch(-(i-tileCol)){
                    // Columns work the same way: one step right fills the new rightmost column,
                    // and one step left fills the new leftmost.
                    case -1:
                        renderTiles(h,i,0,bufferTileRows,bufferTileCols-1,bufferTileCols);
                        break;
                    case  1:
                        renderTiles(h,i,0,bufferTileRows, 0,1);
                        break;
                }
                tileCol=i;
            }

            // ==========================
            // DESENHO FINAL (com offset)
            // ==========================
            // - tileX % bufferTileCols: onde o tile aparece dentro do buffer (wrap-around)
            // - offsetX/offsetY: deslocamento em pixels dentro do tile, para movimento suave
            g.drawImage(
                buffer,
                -offsetX-tileX%bufferTileCols*tileSize,
                -offsetY-tileY%bufferTileRows*tileSize,
                Graphics.LEFT|Graphics.TOP);

            // Os três ifs seguintes cobrem os casos onde o buffer precisa "emendar" (wrap horizontal/vertical),
            // para não ficar "faltando" tiles do lado direito/baixo.
            if(tileX%bufferTileCols!=0){
                // The buffer is a ring in which map tile (r,c) sits in cell (r%rows, c%cols). With
                // 16 buffer columns and tileX=20, the first draw places cells 4..15 from
                // x=-offsetX-64, and this one places cells 0..3 at 192-offsetX, right after them.
                g.drawImage(
                    buffer,
                    -offsetX+(bufferWidth -tileX%bufferTileCols*tileSize),
                    -offsetY-tileY%bufferTileRows*tileSize,
                    Graphics.LEFT|Graphics.TOP);
            }
            // This block does the same stitching vertically. The next block fills the corner when
            // both axes wrap.
            if(tileY%bufferTileRows!=0){
                g.drawImage(
                    buffer,
                    -offsetX-tileX%bufferTileCols*tileSize,
                    -offsetY+(bufferHeight-tileY%bufferTileRows*tileSize),
                    Graphics.LEFT|Graphics.TOP);
            }
            if((tileY%bufferTileRows!=0)&&(tileX%bufferTileCols!=0)){
                g.drawImage(
                    buffer,
                    -offsetX+(bufferWidth -tileX%bufferTileCols*tileSize),
                    -offsetY+(bufferHeight-tileY%bufferTileRows*tileSize),
                    Graphics.LEFT|Graphics.TOP);
            }
        }catch(Exception e){System.out.println("PaintMap Error: "+e.toString());}
    }

    // Renderiza tiles dentro do buffer Image.
    // h: linha inicial do mapa, i: coluna inicial do mapa
    // t0,t1: intervalo de linhas do buffer; t2,t3: intervalo de colunas do buffer
    private static final void renderTiles(int h,int i,int t0,int t1,int t2,int t3){
        // Cells outside the map are left untouched and tile 0 is not drawn, so those cells keep
        // whatever pixels the buffer already held.
        try {
            // Para cada camada (camada 0 = base, camadas superiores = decoração por cima)
            for(int k=0;k<layerCount;k++){
                // percorre somente as linhas/colunas solicitadas
                for(int t=t0;t<t1;t++){
                    for(int s=t2;s<t3;s++){
                        // guarda final do mapa
                        if(h+t<mapRows&&i+s<mapCols){
                            // The tileSet is drawn whole, offset by the tile's source position,
                            // and the clip keeps one 16x16 cell. Source (32,48) into buffer column
                            // 2, row 1 is drawn at (32-32, 16-48) = (0,-32).
                            tileId=(Map[k][h+t][i+s]==0)?0:(short)Map[k][h+t][i+s];

                            // ignora tile 0 (vazio / transparente)
                            if(tileId!=0){
                                // byte com sinal: valores negativos somam 256 (faixa 128..255)
                                tileId=(tileId<0)?(short)(tileId+256):tileId;

                                // setClip limita o desenho ao tile dentro do buffer
                                bufferGt.setClip(
                                        ((i+s)%bufferTileCols)*tileSize,
                                        ((h+t)%bufferTileRows)*tileSize,
                                        tileSize,tileSize);

                                // desenha o tile específico dentro do tileSet usando coordenadas do loader
                                // (tileSrcX/tileSrcY dizem onde o tile está no sprite sheet).
                                bufferGt.drawImage(
                                    tileSet,
                                    ((i+s)%bufferTileCols)*tileSize+(-tileSrcX[tileId]),
                                    ((h+t)%bufferTileRows)*tileSize+(-tileSrcY[tileId]),
                                    Graphics.LEFT|Graphics.TOP);
                            }
                        }
                    }
                }
            }
        } catch (Exception e){System.out.println("BufferMap Error: "+e.toString());}
    }

    // Setters de velocidade
    public static final void setSpeedX(int i){speedX=i;}
    public static final void setSpeedY(int i){speedY=i;}

    public static final int getViewX(){return scrollX;}
    public static final int getViewY(){return scrollY;}

    // Converte coordenada world -> tile index
    public static final int toTileIndex(long x){return (int)(x/tileSize);}

    // Converte coordenada world -> coordenada de TELA (screen)
    public static final short toScreenX(long x){return (short)(x-scrollX);}
    /**
     * The short cast wraps results outside -32768..32767.
     */
    public static final short toScreenY(long y){return (short)(y-scrollY);}

    // Devolve o tile de colisão em coordenadas de pixel geral (não apenas tiles)
    public static final byte getCollision(int x,int y){return collision[y/tileSize][x/tileSize];}

    // Libera memória
    public static final void release(){
        // Once buffer and bufferGt are dropped, the constructor and loadMap must run again before
        // anything is rendered.
        tileSet=null;
        buffer=null;
        bufferGt=null;
        Map=null;
        collision=null;
        tileSrcX=null;
        tileSrcY=null;
        try {
            System.gc();
            Thread.yield();
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }
}
